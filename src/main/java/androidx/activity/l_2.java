package androidx.activity;

import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.utils.Threads;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;

import com.google.android.material.button.MaterialButton;
import com.lorradex.schoolschedule.WebViewSyncRunnable;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Runnable whose action is picked by a. Each case casts b and c to its own types, so a wrong
 * pairing only fails with ClassCastException when run. Any a above 11 falls to the default branch.
 */
public final class l_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public l_2(Object target, Object argument, int switching_field) {
        this.a = switching_field;
        this.b = target;
        this.c = argument;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0 -> ((ComponentActivity) b).addObserverForBackInvoker((OnBackPressedDispatcher) c);
            case 1 -> Threads.a((Runnable) b, (CountDownLatch) c);
            case 2 -> DualSurfaceProcessor.g((DualSurfaceProcessor) b, (SurfaceRequest) c);
            case 3 -> DualSurfaceProcessor.f((DualSurfaceProcessor) b, (SurfaceOutput) c);
            // The supplied action runs first. Any pending params in C are then applied once:
            // clearing C and resetting z to Integer.MIN_VALUE makes a later run skip this step.
            // requestLayout runs either way.
            case 4 -> {
                MaterialButton materialbutton = (MaterialButton) b;
                ((Runnable) c).run();
                LinearLayout.LayoutParams layoutparams = materialbutton.C;
                if (layoutparams != null) {
                    materialbutton.setLayoutParams(layoutparams);
                    materialbutton.C = null;
                    materialbutton.z = Integer.MIN_VALUE;
                }
                materialbutton.requestLayout();
            }
            case 5 -> {
                f.g.c_2 lock_holder = (f.g.c_2) b;
                Runnable runnable = (Runnable) c;
                try {
                    runnable.run();
                } finally {
                    lock_holder.c();
                }
            }
            case 6 -> ((j0.g.c_2) b).c((Typeface) c);
            case 7 -> {
                pdf.viewer.PdfView pdf_view = (pdf.viewer.PdfView) b;
                d3.e_2 pair = (d3.e_2) c;
                // Once cancelled, holders are neither recycled nor scrolled.
                if (!pdf_view.cancelled) {
                    for (Object pageholder : pdf_view.activeHolders) {
                        ((pdf.viewer.PdfView.PageHolder) pageholder).recycle();
                    }
                    pdf_view.pageAdapter.a.b();
                    // pair.a is the page index and pair.b the fraction within that page.
                    int pageIndex = ((Number) pair.a).intValue();
                    pdf_view.scrollToPageFraction(((Number) pair.b).floatValue(), pageIndex);
                }
            }
            case 8 -> {
                p3.a_2 producer = (p3.a_2) b;
                pdf.viewer.PdfView pdf_view = (pdf.viewer.PdfView) c;
                try {
                    File file = (File) producer.invoke();
                    // Every throw below, cancellation included, lands in the catch and posts the
                    // error runnable instead.
                    if (pdf_view.cancelled) {
                        throw new IllegalStateException("cancelled");
                    } else {
                        pdf_view.fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfRenderer r = new PdfRenderer(pdf_view.fileDescriptor);
                        pdf_view.pdfRenderer = r;
                        int total = r.getPageCount();
                        // A zero-page document is reported the same way as any other open failure.
                        if (total <= 0) {
                            throw new IllegalArgumentException("Empty PDF");
                        } else {
                            SparseArray sparsearray = new SparseArray();
                            int i = 0;
                            // Only the first 300 pages get their aspect ratio measured up front
                            for (int limit = Math.min(total, 300); i < limit; i++) {
                                if (!pdf_view.cancelled) {
                                    PdfRenderer.Page content = r.openPage(i);
                                    try {
                                        PdfRenderer.Page page = content;
                                        // The ratio is height over width. Width is clamped to 1,
                                        // so a zero-width page yields its height instead of
                                        // dividing by zero. A 595x842 page gives about 1.415.
                                        sparsearray.put(i, (double) page.getHeight() / Math.max(page.getWidth(), 1));
                                    } catch (Throwable throwable) {
                                        // Each opened page goes through w_2.q: with the throwable
                                        // on failure before rethrowing, and with null on success.
                                        try {
                                            throw throwable;
                                        } catch (Throwable throwable1) {
                                            w_2.q(content, throwable);
                                            throw throwable1;
                                        }
                                    }
                                    w_2.q(content, null);
                                } else {
                                    throw new IllegalStateException("cancelled");
                                }
                            }

                            // The result goes through the view's handler, so it is applied on that
                            // handler's thread, not here.
                            pdf_view.handler.post(new WebViewSyncRunnable(pdf_view, file, total, sparsearray));
                        }
                    }
                } catch (Exception exception) {
                    Log.w("PdfDocumentView", "Cannot open PDF", exception);
                    pdf_view.handler.post(new pdf.viewer.PdfErrorRunnable(pdf_view, 0));
                }
            }
            case 9 -> {
                pdf.viewer.PdfView pdf_view = (pdf.viewer.PdfView) b;
                LinearLayout linearlayout = (LinearLayout) c;
                // The row is hidden only if the controls are still off when this runs. Showing
                // them in the meantime cancels the hide.
                if (!pdf_view.controlsVisible) {
                    linearlayout.setVisibility(View.INVISIBLE);
                }
            }
            case 10 -> pdf.viewer.PdfErrors.showError((ComponentActivity) b, (Exception) c);
            // getMessage may be null when the exception carries no message.
            case 11 -> ((PrintDocumentAdapter.WriteResultCallback) b).onWriteFailed(((Exception) c).getMessage());
            default -> {
                pdf.viewer.PdfReaderView pdf_reader_view = (pdf.viewer.PdfReaderView) b;
                LinearLayout linearlayout = (LinearLayout) c;
                if (!pdf_reader_view.chromeVisible) {
                    linearlayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
