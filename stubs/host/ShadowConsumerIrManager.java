package host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the phone's infrared emitter (the consumer IR service behind ConsumerIrManager), which
 * Robolectric lacks: there getSystemService(CONSUMER_IR_SERVICE) is null. As on a phone, the model
 * decides whether there is an emitter: the package manager's FEATURE_CONSUMER_IR of the context the
 * manager was made with. With it the emitter has one carrier range, 30 to 60 kHz, and keeps each
 * transmission; without it, as the platform's service, the range query and transmit throw
 * UnsupportedOperationException. Installed as a shadow by robolectric.properties (shadows=...).
 */
@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {
    @RealObject private ConsumerIrManager realManager;
    private Context context;
    /** Each transmission: the carrier frequency in Hz, then the pattern in microseconds. */
    public final List<int[]> transmissions = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR);
    }

    @Implementation
    protected ConsumerIrManager.CarrierFrequencyRange[] getCarrierFrequencies() {
        requireEmitter();
        return new ConsumerIrManager.CarrierFrequencyRange[] {realManager.new CarrierFrequencyRange(30_000, 60_000)};
    }

    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        requireEmitter();
        int[] sent = new int[pattern.length + 1];
        sent[0] = carrierFrequency;
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] <= 0) throw new IllegalArgumentException("Non-positive IR slice");
            sent[i + 1] = pattern[i];
        }
        transmissions.add(sent);
    }

    private void requireEmitter() {
        if (!hasIrEmitter()) throw new UnsupportedOperationException("IR emitter not available");
    }
}
