package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's SMS radio, which Robolectric lacks: its SmsManager shadow records a send
 * and never reports it, and SmsManager.divideMessage fails ("Sms is not supported") asking the absent
 * SMS service for its subscription and whether it sends over IMS. This shadow keeps Robolectric's (getDefault, the recorded
 * params) and plays the radio: it sends without IMS, so the framework's own GSM split divides a text;
 * and it reports each part of a multipart send through the part's sent PendingIntent, posted to the
 * main looper, with RESULT_OK, or RESULT_ERROR_RADIO_OFF while airplane mode is on. A report whose
 * PendingIntent was cancelled is lost, as on a phone. Installed as a shadow by
 * robolectric.properties (shadows=...).
 */
@Implements(SmsManager.class)
public class ShadowSmsManager extends org.robolectric.shadows.ShadowSmsManager {
    /** The framework's own split, for the phone's default SMS subscription. */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        if (text == null) throw new IllegalArgumentException("text is null");
        return SmsMessage.fragmentText(text, SubscriptionManager.getDefaultSmsSubscriptionId());
    }

    @Implementation
    protected boolean isImsSmsSupported() {
        return false;
    }

    @Override
    @Implementation
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        if (sentIntents == null) return;
        Context context = RuntimeEnvironment.getApplication();
        boolean radioOff = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        int result = radioOff ? SmsManager.RESULT_ERROR_RADIO_OFF : Activity.RESULT_OK;
        Handler radio = new Handler(Looper.getMainLooper());
        for (PendingIntent sent : sentIntents) {
            if (sent == null) continue;
            radio.post(() -> {
                try {
                    sent.send(context, result, null);
                } catch (PendingIntent.CanceledException e) {
                    // The sender no longer listens.
                }
            });
        }
    }
}
