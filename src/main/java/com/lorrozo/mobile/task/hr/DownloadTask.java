/*
 * Downloads a file from a URL into the app's private 'docs' folder and returns a content Uri for
 * it through a FileProvider. The arguments are the URL, a fallback file name and a MIME type. When
 * the server's Content-Disposition name can be parsed, it is used instead of the fallback. The
 * resolved name is checked against the docs folder before anything is written. Success and failure
 * both reach the delegate as an AsyncTaskResult tagged 'DownloadTask'.
 */
package com.lorrozo.mobile.task.hr;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadTask extends AsyncTask<String, Void, AsyncTaskResult<DownloadTaskResult>> {

    public Context mContext;

    public DownloadTask(Context context){
        mContext = context;
    }
    public IAsyncTaskResult delegate = null;

    private static final String TAG = "DownloadTask";

    /**
     * Captures the filename value after 'attachment;', quoted or not; for attachment;
     * filename="report.pdf" group 1 is report.pdf. Matching is case-sensitive, and a header
     * starting with 'inline' does not match.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*[\"]*([^\"]*)[\"]*");

    /**
     * Returns null for a missing header or one the pattern does not match, which makes the caller
     * use its fallback name.
     */
    private static String parseContentDisposition(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException ex) {
        }

        return null;
    }

    @Override
    protected AsyncTaskResult<DownloadTaskResult> doInBackground(String... param) {
        try {
            URL url = new URL(param[0]);
            URLConnection connection = url.openConnection();
            connection.connect();

            // input stream to read file - with 8k buffer

            int bufferSize = 1024 * 8;
            // The bytes come from a stream opened on the URL itself, while the header below is
            // read from the connection opened above.
            InputStream input = new BufferedInputStream(url.openStream(), bufferSize);

            // get filename out of headers instead
            String header = connection.getHeaderField("Content-Disposition");
            String fileName = parseContentDisposition(header);
            if (fileName == null){
                // The second argument is used when the header is absent or cannot be parsed.
                fileName = param[1];
            }

            File docsFolder = new File(mContext.getFilesDir(), "docs");

            // Created on first use; later downloads reuse the folder, and a file with the same
            // name is overwritten.
            if (!docsFolder.exists()) {
                docsFolder.mkdir();
            }

            File file = new File(docsFolder, fileName);
            String docsPath = docsFolder.getCanonicalPath() + File.separator;
            // Canonical paths resolve '..' and links, so a name such as '../x' lands outside docs
            // and is rejected with an IOException, which the catch returns as the result. The
            // trailing separator stops a sibling folder like 'docs2' from passing the prefix test.
            if (!file.getCanonicalPath().startsWith(docsPath)) {
                throw new IOException("Invalid file name: " + fileName);
            }

            // Output stream to write file
            OutputStream output = new FileOutputStream(file);

            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte data[] = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            // getUriForFile throws if no FileProvider is registered under this authority, and the
            // download is then reported as failed.
            Uri uri = FileProvider.getUriForFile(mContext, "com.lorrozo.mobile.fileprovider", file);

            // Return result
            DownloadTaskResult dtr = new DownloadTaskResult(uri, fileName, file.toString(), param[2]);
             // The result's title is the bare file name, its file name is the full path on disk,
             // and its MIME type is the third argument, passed through unchanged.
             return new AsyncTaskResult<>(TAG, dtr);

        }catch (Exception e) {
            Log.e("Error: ", e.toString());
            // Any failure, including a rejected file name, is logged and returned instead of
            // thrown.
            return new AsyncTaskResult<>(TAG, e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<DownloadTaskResult> results) {
            delegate.onTaskResult(results);
    }
}
