// A stand-in for the phone's PDF library behind android.graphics.pdf.PdfRenderer and its Page,
// which the host (Robolectric) does not have: Robolectric shadows that hand the work to Apache
// PDFBox - the page count, each page's size in points, and the page drawn into the app's Bitmap.
// robolectric.properties names both shadows, for the tests and for the phone stand-in.
package pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the whole document with PDFBox when the renderer is made; the renderer's own code,
 * which calls the native library, is not run.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer mRenderer;
    private PDDocument mDocument;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The renderer owns the descriptor; the stream is not closed, so neither is it.
        mDocument = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return mDocument.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        mDocument.close();
    }

    /**
     * A page: its size is that of its crop box in points, as on a phone. render draws the whole
     * page over the whole bitmap, scaled to fill it; a clip and a transform are not applied.
     */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private PDDocument mDocument;
        private int mIndex;
        private PDRectangle mBox;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            mDocument = ((ShadowPdfRenderer) Shadow.extract(renderer)).mDocument;
            mIndex = index;
            mBox = mDocument.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) mBox.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) mBox.getHeight();
        }

        /**
         * Any bitmap config is drawn into and renderMode is ignored, whereas Android's renderer
         * throws unless the bitmap is ARGB_8888.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int w = destination.getWidth();
            int h = destination.getHeight();
            // PDFBox clears what it draws on, so the page is drawn apart, then over the bitmap.
            BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = page.createGraphics();
            graphics.setBackground(new Color(0, true));
            new PDFRenderer(mDocument).renderPageToGraphics(mIndex, graphics, w / mBox.getWidth(), h / mBox.getHeight());
            graphics.dispose();

            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            graphics = image.createGraphics();
            graphics.drawImage(page, 0, 0, null);
            graphics.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        /**
         * This close is empty, and the stub lets several pages be open at once, whereas Android's
         * renderer throws when a page is opened before the last one is closed.
         */
        @Implementation
        protected void close() {
        }
    }
}
