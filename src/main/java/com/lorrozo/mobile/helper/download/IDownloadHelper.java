package com.lorrozo.mobile.helper.download;

import java.io.File;
import java.io.IOException;

/**
 * Fetches remote data and writes it to local PDF or CSV files.
 */
public interface IDownloadHelper {

    /**
     * The two file formats the save methods produce.
     */
    enum FileType { PDF, CSV }

    // returns the fetched data as a string
    String getData(final String urlString);

    // save data to pdf file
    File saveToPDF(final String data, final String filename) throws IOException;

    // save data to csv file
    File saveToCSV(final String data, final String filename) throws IOException;
}
