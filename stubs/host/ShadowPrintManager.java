package host;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's print spooler, which Robolectric lacks: its PrintManager has no print
 * service, so print() returns null and runs nothing. This print() keeps the platform's checks of its
 * arguments (but not that the caller is an activity: under Robolectric the manager's context is not
 * the activity), then, posted to the main looper as the print system calls an app, drives the app's
 * PrintDocumentAdapter as a "save as PDF" printer does: onStart, onLayout for an A4 page (the
 * caller's attributes are not asked for), onWrite of all pages into cache/print/ named after the
 * document the layout gave, and onFinish. It returns the job's PrintJob: queued, then completed,
 * failed or cancelled. Installed as a shadow by robolectric.properties (shadows=...).
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    @RealObject private PrintManager realManager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        Context context = RuntimeEnvironment.getApplication();
        if (TextUtils.isEmpty(printJobName)) throw new IllegalArgumentException("printJobName cannot be empty");
        if (documentAdapter == null) throw new IllegalArgumentException("documentAdapter cannot be null");
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setState(PrintJobInfo.STATE_QUEUED);
        new Handler(Looper.getMainLooper()).post(() -> layout(context, documentAdapter, info));
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
    }

    private static void layout(Context context, PrintDocumentAdapter adapter, PrintJobInfo info) {
        PrintAttributes page = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        adapter.onStart();
        adapter.onLayout(null, page, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                write(context, adapter, info, document);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(adapter, info, PrintJobInfo.STATE_FAILED);
            }

            @Override
            public void onLayoutCancelled() {
                finish(adapter, info, PrintJobInfo.STATE_CANCELED);
            }
        }, new Bundle());
    }

    private static void write(Context context, PrintDocumentAdapter adapter, PrintJobInfo info, PrintDocumentInfo document) {
        File folder = new File(context.getCacheDir(), "print");
        folder.mkdirs();
        ParcelFileDescriptor destination;
        try {
            destination = ParcelFileDescriptor.open(new File(folder, document.getName().replace('/', '_')),
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        } catch (IOException e) {
            finish(adapter, info, PrintJobInfo.STATE_FAILED);
            return;
        }
        info.setState(PrintJobInfo.STATE_STARTED);
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        close(destination);
                        finish(adapter, info, PrintJobInfo.STATE_COMPLETED);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        close(destination);
                        finish(adapter, info, PrintJobInfo.STATE_FAILED);
                    }

                    @Override
                    public void onWriteCancelled() {
                        close(destination);
                        finish(adapter, info, PrintJobInfo.STATE_CANCELED);
                    }
                });
    }

    private static void close(ParcelFileDescriptor destination) {
        try {
            destination.close();
        } catch (IOException e) {
            // Nothing more is written to it.
        }
    }

    private static void finish(PrintDocumentAdapter adapter, PrintJobInfo info, int state) {
        info.setState(state);
        adapter.onFinish();
    }
}
