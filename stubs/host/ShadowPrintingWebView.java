package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the browser engine's print of a page, which the host doesn't run (Robolectric's
 * WebView has no engine, so createPrintDocumentAdapter answers null). Everything else is
 * Robolectric's ShadowWebView. The adapter it answers lays out a document of one page under the
 * job's name, and writes that page blank, of the media size the layout asked for, as a plain PDF
 * written by hand (the host's PdfDocument writes no pages); the engine that would draw the page's
 * content is not run. Installed as a shadow by robolectric.properties (shadows=...).
 */
@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new BlankPageAdapter(documentName);
    }

    private static final class BlankPageAdapter extends PrintDocumentAdapter {
        private final String name;
        private PrintAttributes.MediaSize mediaSize;

        BlankPageAdapter(String name) {
            this.name = name;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                LayoutResultCallback callback, Bundle extras) {
            mediaSize = newAttributes.getMediaSize();
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                WriteResultCallback callback) {
            try {
                // The descriptor stays open: it is the print system's.
                new FileOutputStream(destination.getFileDescriptor()).write(blankPdf(points(mediaSize.getWidthMils()),
                        points(mediaSize.getHeightMils())));
                callback.onWriteFinished(new PageRange[] {new PageRange(0, 0)});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }

        private static int points(int mils) {
            return Math.round(mils * 72 / 1000f);
        }
    }

    /** A PDF of one blank page of width × height points: catalog, page tree, page, cross-reference table. */
    private static byte[] blankPdf(int width, int height) {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << >> >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
