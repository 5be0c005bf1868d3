package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in for the platform's PDF page renderer (the Robolectric host has no PDFium, and its
 * PdfRenderer fails with NoSuchMethodError): a Robolectric shadow of android.graphics.pdf.PdfRenderer
 * and its Page. It reads a real PDF file's page count and page sizes (each "/Type /Page" object's
 * /MediaBox, in points; else the first /MediaBox in the file, else US Letter) and renders every page
 * as a blank white page of that size. A file that does not start with "%PDF-" fails to open with an
 * IOException, as on a device. Installed through robolectric.properties (shadows=...).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\]");

    @RealObject private PdfRenderer realRenderer;
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: it is the caller's.
        FileInputStream stream = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
        String text = bytes.toString(StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Matcher anyBox = MEDIA_BOX.matcher(text);
        int[] fallback = anyBox.find() ? size(anyBox) : new int[] {612, 792};
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            // The page's own object: from its "obj" to its "endobj".
            int start = text.lastIndexOf(" obj", page.start());
            int end = text.indexOf("endobj", page.end());
            Matcher box = MEDIA_BOX.matcher(text.substring(Math.max(start, 0), end < 0 ? text.length() : end));
            pageSizes.add(box.find() ? size(box) : fallback);
        }
    }

    private static int[] size(Matcher box) {
        float width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
        float height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        return new int[] {Math.round(Math.abs(width)), Math.round(Math.abs(height))};
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected boolean shouldScaleForPrinting() {
        return false;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pageSizes.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {}

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            ShadowPdfRenderer document = Shadow.extract(renderer);
            this.index = index;
            this.width = document.pageSizes.get(index)[0];
            this.height = document.pageSizes.get(index)[1];
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /** A blank page: white over the page's area, placed by the transform as the platform does. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            Canvas canvas = new Canvas(destination);
            if (destClip != null) canvas.clipRect(destClip);
            if (transform != null) {
                canvas.concat(transform);
            } else {
                canvas.scale(destination.getWidth() / (float) width, destination.getHeight() / (float) height);
            }
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            canvas.drawRect(new RectF(0, 0, width, height), white);
        }

        @Implementation
        protected void close() {}
    }
}
