/*
 * Downloads the APK over HTTP into a given folder and returns the saved file. The URL comes from
 * the melrinix.cdn.url system property when it is set, otherwise from CDN_URL. The file name is
 * taken from the URL path. The response body is streamed to disk in 64 KiB chunks. A status other
 * than 200 throws, and so does a body of zero bytes. The connection is disconnected in a finally
 * block, and log may be null.
 */
package ru.melrinix.deploy.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the APK from the CDN.
 */
public final class ApkDownloader {

    public static final String CDN_URL = "https://cdn.melrinix.ru/deploy/glasses.apk";
    /** A Java system property that replaces CDN_URL. */
    public static final String CDN_URL_PROPERTY = "melrinix.cdn.url";

    private ApkDownloader() {
    }

    /**
     * Saves the file under its name in the URL's path, in dir (created when missing). An HTTP
     * error or an empty body throws.
     */
    public static File download(File dir, SoftApWifi.Log log) throws IOException {
        // The property is read on every call, so a test can point each download at a different
        // server, as DeployActivityTest does with its local CdnServer and a ".missing" path.
        URL url = new URL(System.getProperty(CDN_URL_PROPERTY, CDN_URL));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Не удалось создать папку " + dir);
        }
        String path = url.getPath();
        // lastIndexOf gives -1 when there is no slash, and +1 then makes the whole path the name.
        // For "/deploy/glasses.apk" the name is "glasses.apk". A path ending in "/" gives an empty
        // name, so "app.apk" is used.
        String name = path.substring(path.lastIndexOf('/') + 1);
        File out = new File(dir, name.isEmpty() ? "app.apk" : name);
        if (log != null) log.log("Загрузка " + url);

        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        try {
            // getResponseCode sends the request. Only 200 passes, so a 404 becomes the message
            // "CDN ответил HTTP 404", which the activity tests expect.
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("CDN ответил HTTP " + code);
            }
            // This is -1 when the server sends no length. It only feeds the log line, where total
            // > 0 leaves out the "из" part.
            long total = c.getContentLengthLong();
            long n = 0;
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                int r;
                while ((r = in.read(buf)) > 0) {
                    os.write(buf, 0, r);
                    n += r;
                }
            }
            // The check runs after both streams have closed, so a 200 response with no bytes still
            // fails the step.
            if (n == 0) {
                throw new IOException("CDN вернул пустой файл");
            }
            if (log != null) log.log("APK загружен: " + n + (total > 0 ? " из " + total : "") + " байт");
            return out;
        } finally {
            c.disconnect();
        }
    }
}
