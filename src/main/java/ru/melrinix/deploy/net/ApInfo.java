package ru.melrinix.deploy.net;

/**
 * The glasses' Wi-Fi access point and the FTP server behind it.
 */
public final class ApInfo {
    public final String ssid;
    public final String password;
    public final String ip;
    public final int port;
    /** The glasses' FTP folder; empty for the server's start folder. */
    public final String dir;

    public ApInfo(String ssid, String password, String ip, int port, String dir) {
        this.ssid = ssid;
        this.password = password;
        this.ip = ip;
        this.port = port;
        this.dir = dir;
    }
}
