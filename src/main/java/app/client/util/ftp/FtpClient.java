package app.client.util.ftp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * An FTP connection that stores files in one folder of the server.
 */
public class FtpClient {
    private FTPClient ftp = new FTPClient();
    private volatile long bytesUploaded;
    private volatile int fileSize = 1;
    private volatile int fileSent;

    /** Connects, logs in and changes to the folder. */
    public FtpClient(String host, int port, String remotePath, String login, String password) throws IOException {
        ftp.connect(host, port);
        if (!ftp.login(login, password) || !ftp.changeWorkingDirectory(remotePath)) {
            close();
            throw new IOException("FTP login or folder refused: " + ftp.getReplyString());
        }
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
    }

    /** Stores the bytes under the name; false on failure. */
    public boolean upload(byte[] data, String remoteName) {
        fileSize = Math.max(data.length, 1);
        fileSent = 0;
        InputStream in = new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                int n = super.read(b, off, len);
                if (n > 0) {
                    fileSent += n;
                    bytesUploaded += n;
                }
                return n;
            }
        };
        try {
            return ftp.storeFile(remoteName, in);
        } catch (IOException x) {
            return false;
        }
    }

    /** Bytes sent over all files. */
    public long getBytesUploaded() {
        return bytesUploaded;
    }

    /** Percent of the current file sent. */
    public double getFilePercent() {
        return fileSent * 100.0 / fileSize;
    }

    public void close() {
        try {
            if (ftp.isConnected()) {
                ftp.logout();
                ftp.disconnect();
            }
        } catch (IOException x) {
        }
    }
}
