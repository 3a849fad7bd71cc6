/*
 * Downloads a URL over HTTP into the app's files directory unless that file already exists, and
 * reports the outcome as an int. It returns 0 when saved, -2 when already present, and -1 on an IO
 * failure or a failed write. openStream opens the connection, and RecordFileStore.writeStream
 * copies the body to disk.
 */
package com.yw.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RecordDownloader {

    /**
     * dir is joined directly to fileName, so it must end with a separator, e.g. "TestRecord/" +
     * "x.mp3".
     */
    public static int downloadToFile(String url, String dir,
                                      String fileName) {
        try {
            RecordFileStore fileStore = new RecordFileStore();
            if(fileStore.exists(dir + fileName)) {
                // VoiceRecordAdapter treats -2 like success and plays the file already on disk.
                return -2;
            } else {
                InputStream inputStream = openStream(url);
                File file = fileStore.writeStream(dir, fileName, inputStream);
                // writeStream returns null after an IO error, having deleted the partial file.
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

    public static InputStream openStream(String url)
            throws MalformedURLException, IOException {
        URL connectionUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) connectionUrl
                .openConnection();
        return conn.getInputStream();
    }

}
