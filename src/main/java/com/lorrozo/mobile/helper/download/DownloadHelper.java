/*
 * Downloads a URL's body as one UTF-8 string, and writes a string to a file under files/docs whose
 * extension comes from FileType. getData swallows I/O failures, logs them and returns null. The
 * two save methods share save(), which lets IOException reach the caller.
 */
package com.lorrozo.mobile.helper.download;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches a URL's body and writes data into the app's files/docs folder, where DownloadTask
 * puts its downloads and the FileProvider shares them from.
 */
public class DownloadHelper implements IDownloadHelper {

    private static final String TAG = "DownloadHelper";

    private final Context mContext;

    public DownloadHelper(Context context) {
        mContext = context;
    }

    @Override
    public String getData(final String urlString) {
        // Try-with-resources closes the stream on every path; a malformed URL raises
        // MalformedURLException, an IOException, so it too ends in the null return below.
        try (InputStream input = new URL(urlString).openStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            // Decoding happens only after the whole body is buffered, so a multi-byte character
            // split across two 1024-byte reads still decodes correctly.
            return output.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Error fetching " + urlString, e);
            return null;
        }
    }

    @Override
    public File saveToPDF(final String data, final String filename) throws IOException {
        return save(data, filename, FileType.PDF);
    }

    @Override
    public File saveToCSV(final String data, final String filename) throws IOException {
        return save(data, filename, FileType.CSV);
    }

    private File save(String data, String filename, FileType type) throws IOException {
        File docsFolder = new File(mContext.getFilesDir(), "docs");
        if (!docsFolder.exists()) {
            // mkdir makes only this one level under getFilesDir and its result is not checked; if
            // it fails, the FileOutputStream below throws.
            docsFolder.mkdir();
        }
        // The extension is the enum name lowercased: filename "report" with FileType.PDF gives
        // docs/report.pdf.
        File file = new File(docsFolder, filename + "." + type.name().toLowerCase());
        // FileOutputStream replaces an existing file of that name rather than appending to it.
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(data.getBytes("UTF-8"));
        }
        return file;
    }
}
