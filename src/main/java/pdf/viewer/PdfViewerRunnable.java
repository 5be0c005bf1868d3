/*
 * Carries the PDF viewer's deferred steps. They restore a scroll position after resetting page
 * holders, open and measure a document, hide toolbars whose controls are hidden, and report errors
 * to an activity or a print write callback. The open step, kind 8, reads the file and builds the
 * renderer. It then posts PdfShowDocumentRunnable or PdfErrorRunnable through view.handler, so the
 * result is shown on that handler's thread.
 */
package pdf.viewer;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

import com.lorradex.schoolschedule.PdfShowDocumentRunnable;

import java.io.File;

/**
 * Runnable whose action is picked by kind. Each case casts target and argument to its own types,
 * so a wrong pairing only fails with ClassCastException when run. Any kind other than 7 to 11 falls
 * to the default branch.
 */
public final class PdfViewerRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public PdfViewerRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7 -> {
                PdfView view = (PdfView) target;
                kotlin.Pair pair = (kotlin.Pair) argument;
                // A cancelled view is left as it is.
                if (!view.cancelled) {
                    for (PdfView.PageHolder holder : view.activeHolders) {
                        holder.recycle();
                    }
                    // Each active holder is recycled before the adapter is told its data changed.
                    view.pageAdapter.notifyDataSetChanged();
                    // The first of the pair is the page index and the second the fraction within that page.
                    int pageIndex = ((Number) pair.getFirst()).intValue();
                    // scrollToPageFraction takes the fraction first and the page index second.
                    view.scrollToPageFraction(((Number) pair.getSecond()).floatValue(), pageIndex);
                }
            }
            case 8 -> {
                kotlin.jvm.functions.Function0 producer = (kotlin.jvm.functions.Function0) target;
                PdfView view = (PdfView) argument;
                try {
                    // Any exception from the producer is caught below and reported as an open
                    // failure.
                    File file = (File) producer.invoke();
                    // Throwing on cancel sends the cancel through the shared catch, which logs it
                    // and posts the error.
                    if (view.cancelled) {
                        throw new IllegalStateException("cancelled");
                    } else {
                        // The descriptor and renderer are stored on the view, and they stay set
                        // even if a later step throws.
                        view.fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfRenderer renderer = new PdfRenderer(view.fileDescriptor);
                        view.pdfRenderer = renderer;
                        int total = renderer.getPageCount();
                        // A document with zero pages is treated as a failure.
                        if (total <= 0) {
                            throw new IllegalArgumentException("Empty PDF");
                        } else {
                            SparseArray<Double> ratios = new SparseArray<>();
                            // For 1000 pages the limit is 300, so only pages 0 to 299 get ratios;
                            // a 12-page file has all 12 measured.
                            int i = 0;
                            // Only the first 300 pages get their aspect ratio measured up front
                            for (int limit = Math.min(total, 300); i < limit; i++) {
                                if (!view.cancelled) {
                                    // Each opened page is closed again, on failure too.
                                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                                        // The ratio is height over width, with width floored at 1:
                                        // a page 600 wide and 800 high gives about 1.333.
                                        ratios.put(i, (double) page.getHeight() / Math.max(page.getWidth(), 1));
                                    }
                                } else {
                                    throw new IllegalStateException("cancelled");
                                }
                            }

                            // total is the full page count, even when ratios cover only the first
                            // 300 pages.
                            view.handler.post(new PdfShowDocumentRunnable(view, file, total, ratios));
                        }
                    }
                } catch (Exception exception) {
                    Log.w("PdfDocumentView", "Cannot open PDF", exception);
                    // Every failure ends here, cancellation included.
                    view.handler.post(new PdfErrorRunnable(view, 0));
                }
            }
            case 9 -> {
                PdfView view = (PdfView) target;
                LinearLayout toolbar = (LinearLayout) argument;
                // The flag is read when this runs, so a toolbar shown again before then stays
                // visible.
                if (!view.controlsVisible) {
                    toolbar.setVisibility(View.INVISIBLE);
                }
            }
            case 10 -> PdfErrors.showError((ComponentActivity) target, (Exception) argument);
            // The exception message, which may be null, is reported as the print write failure.
            case 11 -> ((PrintDocumentAdapter.WriteResultCallback) target).onWriteFailed(((Exception) argument).getMessage());
            default -> {
                PdfReaderView reader = (PdfReaderView) target;
                LinearLayout topBar = (LinearLayout) argument;
                // As with the toolbar, the top bar hides only if the reader chrome is still hidden
                // when this runs.
                if (!reader.chromeVisible) {
                    topBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
