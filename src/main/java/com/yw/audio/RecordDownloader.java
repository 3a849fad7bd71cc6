package com.yw.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RecordDownloader {

    private static URL connectionUrl;

    /**
     * Downloads a URL into dir+fileName under the app files directory. Returns 0 on a new
     * download, -2 if the file already exists (nothing fetched), -1 on failure.
     */
    public static int downloadToFile(String filePath, String dir,
                                      String fileName) {
        try {
            RecordFileStore fileStore = new RecordFileStore();
            boolean exsits = fileStore.exists2(dir + fileName);
            if(exsits) {
                return -2;
            } else {
                // Reads the HTTP response body; a non-success status throws IOException, which is
                // reported as -1.
                InputStream inputStream = openStream(filePath);
                File file = fileStore.writeStream(dir, fileName, inputStream);
                if (file == null)
                    return -1;
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Opens a plain GET connection with default settings and returns its body stream.
     */
    public static InputStream openStream(String filePath)
            throws MalformedURLException, IOException {
        URL connectionUrl = new URL(filePath);
        HttpURLConnection conn = (HttpURLConnection) connectionUrl
                .openConnection();
        return conn.getInputStream();
    }

}
