package app.service.request;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import base.util.AppConfig;
import app.util.xml.XmlElement;
import app.util.xml.XmlParser;

/**
 * The reply of the account service: an XML root whose "status" attribute is 0 on success; the
 * other values are attributes of the root.
 */
public class ServiceResult {
    /** The code of a reply that did not arrive or could not be read. */
    public static final int STATUS_UNAVAILABLE = 2;
    private XmlElement reply;

    ServiceResult(XmlElement reply) {
        this.reply = reply;
    }

    /** Returns the status code, 0 = OK. */
    public int getCode() {
        try {
            return Integer.parseInt(reply.getAttribute("status"));
        } catch (Exception x) {
            return STATUS_UNAVAILABLE;
        }
    }

    /** Returns a value of the reply, or null. */
    protected String get(String name) {
        return (reply == null) ? null : reply.getAttribute(name);
    }

    /**
     * Posts the name/value pairs to the action at the account-service address (the property
     * "account.url") and returns the reply's root, or null when the service cannot be reached.
     */
    public static XmlElement post(String action, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.getInstance().getString("account.url", "") + action).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                in.transferTo(data);
                return new XmlParser(data.toByteArray()).parse().getRootElement();
            }
        } catch (Exception x) {
            return null;
        }
    }
}
