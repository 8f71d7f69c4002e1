package com.lorrozo.mobile.ui.featureselector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorrozo.mobile.R;

import java.io.File;
import java.io.IOException;

/**
 * Full-screen dialog that shows a downloaded PDF page by page, used when no other app can open
 * it. Takes the arguments "title" and "filename" (the absolute path of the file).
 */
public class PdfRendererFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "PdfRendererFragment";

    private View mView;
    private LinearLayout mPagesLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_pdf_renderer, container, false);
        mPagesLayout = mView.findViewById(R.id.pdf_pages);
        ImageButton closeButton = mView.findViewById(R.id.close_pdf_button);
        closeButton.setOnClickListener(this);

        // Both arguments must be set; getArguments() returns null when none were given.
        String filename = getArguments().getString("filename");
        TextView titleTextView = mView.findViewById(R.id.pdf_title);
        titleTextView.setText(getArguments().getString("title"));

        try {
            // Every page is rendered here on the UI thread before the view is returned.
            renderPages(new File(filename));
        } catch (IOException | SecurityException e) {
            // SecurityException is thrown for password-protected documents.
            Log.d(TAG, "Could not render " + filename + ": " + e.getMessage());
            // Pages added before a failure stay in the hidden scroll view; only the error text
            // shows.
            mView.findViewById(R.id.pdf_scroll).setVisibility(View.GONE);
            mView.findViewById(R.id.pdf_error_text).setVisibility(View.VISIBLE);
        }
        return mView;
    }

    /**
     * Renders every page to a bitmap the size of the page and adds it to the pages layout. The
     * renderer and the file descriptor are always closed.
     */
    private void renderPages(File file) throws IOException {
        // A missing or unreadable file throws FileNotFoundException, an IOException, to the
        // caller.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Stays null if the constructor throws on a bad document, so finally closes only the
        // descriptor.
        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(descriptor);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Sized in the page's points, e.g. 612 x 792 for US Letter; at 4 bytes a pixel
                // that is about 1.9 MB a page.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // Pages may be transparent, so they are drawn over white.
                bitmap.eraseColor(Color.WHITE);
                // Null clip and transform draw the whole page scaled to the bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // Closed before the next openPage, since the renderer allows only one open page at
                // a time.
                page.close();

                ImageView imageView = new ImageView(getContext());
                // Keeps the page's aspect ratio when the view is stretched to the parent's width.
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 8 dp in pixels, e.g. 16 px at density 2.0.
                params.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
                mPagesLayout.addView(imageView, params);
            }
        } finally {
            if (renderer != null)
                renderer.close();
            descriptor.close();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_pdf_button)
            this.dismiss();
    }
}
