/*
 * Read-only holder for a finished download: content Uri, display title, stored file path and the
 * caller's MIME type. DownloadTask sets the bare name as title and the full path as file name.
 */
package com.lorrozo.mobile.task.hr;

import android.net.Uri;

public class DownloadTaskResult {

    private Uri mUri;
    private String mTitle;
    private String mFileName;
    private String mMimeType;

    public DownloadTaskResult(Uri uri, String title, String fileName, String mimeType){
        mUri = uri;
        mTitle = title;
        mFileName = fileName;
        mMimeType = mimeType;
    }

    public Uri getUri(){
        return mUri;
    }

    public String getTitle() { return mTitle; }

    public String getFileName(){
        return mFileName;
    }

    public String getMimeType(){
        return mMimeType;
    }

}
