/*
 * Uploads the APK to the glasses' FTP server with Apache Commons Net. It connects, checks the
 * greeting and logs in anonymously. It then switches to passive binary mode and moves into ap.dir
 * when one is given. The file is stored under its local name, and the remote path is built from
 * the working directory. When a Network is passed, every socket goes through that network's socket
 * factory. A refused reply at any step throws IOException with the server's reply text, and
 * finally disconnects in every case.
 */
package ru.melrinix.deploy.net;

import android.net.Network;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Puts the APK into the glasses' FTP folder.
 */
public final class FtpUploader {

    private FtpUploader() {
    }

    /**
     * Sockets are opened on network; null means the process binding that joinOrWait has set.
     * Returns the remote path stored. A refused connect, login, folder or store throws with the
     * server's reply.
     */
    public static String upload(ApInfo ap, File apk, Network network, SoftApWifi.Log log)
            throws IOException {
        FTPClient ftp = new FTPClient();
        if (network != null) {
            // Sockets from this factory are bound to that network, so the traffic uses the
            // glasses' Wi-Fi and not the phone's default route.
            ftp.setSocketFactory(network.getSocketFactory());
        }
        ftp.setConnectTimeout(15_000);
        ftp.setDefaultTimeout(30_000);
        try {
            if (log != null) log.log("FTP: подключение к " + ap.ip + ":" + ap.port);
            ftp.connect(ap.ip, ap.port);
            // connect returns normally even on a negative greeting, so the reply code has to be
            // checked explicitly.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new IOException("FTP: " + ftp.getReplyString().trim());
            }
            if (!ftp.login("anonymous", "deploy@melrinix.ru")) {
                throw new IOException("FTP вход отклонён: " + ftp.getReplyString().trim());
            }
            // The client opens the data connections itself, set after login and before any
            // transfer.
            ftp.enterLocalPassiveMode();
            // Binary type stops the APK bytes from going through the ASCII line-ending conversion
            // that is FTP's default.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // A null or empty dir keeps the folder the login landed in.
            if (ap.dir != null && !ap.dir.isEmpty() && !ftp.changeWorkingDirectory(ap.dir)) {
                throw new IOException("FTP папка " + ap.dir + ": " + ftp.getReplyString().trim());
            }
            if (log != null) log.log("FTP: передача " + apk.getName() + " (" + apk.length() + " байт)");
            try (InputStream in = new FileInputStream(apk)) {
                // storeFile returns false on refusal. A read-only server's 550 reply becomes "FTP
                // запись отклонена: 550…", which the activity tests check.
                if (!ftp.storeFile(apk.getName(), in)) {
                    throw new IOException("FTP запись отклонена: " + ftp.getReplyString().trim());
                }
            }
            String cwd = ftp.printWorkingDirectory();
            // A null working directory is treated as the root. "/sdcard" gives
            // "/sdcard/glasses.apk", and "/" gives "/glasses.apk".
            if (cwd == null) cwd = "/";
            String remote = (cwd.endsWith("/") ? cwd : cwd + "/") + apk.getName();
            if (log != null) log.log("FTP: сохранено " + remote);
            ftp.logout();
            return remote;
        } finally {
            if (ftp.isConnected()) {
                try {
                    // Errors while disconnecting are swallowed so they never replace the exception
                    // already thrown or the path already returned.
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
