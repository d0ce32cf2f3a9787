/*
 * Posts text fields and file bytes as one multipart/form-data body and parses the reply as XML
 * through XmlHttp.parse. The body is built whole in memory and then written in chunks whose size
 * comes from the expected speed. bytesSent grows after each chunk, so another thread can poll
 * getBytesSent for progress. Each execute resets the counter and builds a fresh boundary and
 * connection, so the same request can be sent again; any failure returns null.
 */
package app.client.util.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;

import app.client.util.XmlHttp;

/**
 * A multipart/form-data POST of parameters and files whose reply is an XML document; it can be executed again.
 */
public class HttpRequest {
    private String url;
    private Hashtable params;
    private Hashtable files;
    /**
     * At this default, the body is written in steps of 2000 bytes.
     */
    private int speed = 20000;
    /**
     * Volatile because execute writes it while other threads read it for progress.
     */
    private volatile int bytesSent;

    public HttpRequest(String url, Hashtable params, Hashtable files) {
        this.url = url;
        this.params = params;
        this.files = files;
    }

    /** The expected bytes per second; the body is written in steps of a tenth of it. */
    public void setSpeed(int bytesPerSecond) {
        speed = Math.max(bytesPerSecond, 1);
    }

    /** Bytes of the body sent by the current or last execute. */
    public int getBytesSent() {
        return bytesSent;
    }

    /** Sends the request; the parsed reply, or null on failure. */
    public Document execute() {
        bytesSent = 0;
        try {
            String boundary = "----" + Long.toHexString(System.nanoTime());
            byte[] body = buildBody(boundary);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Declares the length of the body built above, which must then be written in full.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // At least 1024 bytes: a speed of 20000 gives 2000-byte steps, while any speed under
            // 10240, say 5000, gives 1024.
            int step = Math.max(1024, speed / 10);
            try (OutputStream out = connection.getOutputStream()) {
                // A 5000-byte body at a step of 2000 is written as 2000, 2000 and 1000 bytes,
                // ending with bytesSent at 5000.
                for (int offset = 0; offset < body.length; offset += step) {
                    int length = Math.min(step, body.length - offset);
                    out.write(body, offset, length);
                    bytesSent += length;
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return XmlHttp.parse(in);
            }
        } catch (Exception x) {
            // This includes an error status, for which getInputStream throws, and a files value
            // that is not a byte array.
            return null;
        }
    }

    private byte[] buildBody(String boundary) throws Exception {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // Text parts come before file parts, with each group in the Hashtable's enumeration order.
        for (Enumeration names = params.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                    + params.get(name) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Enumeration names = files.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name
                    + ".jpg\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write((byte[]) files.get(name));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }
}
