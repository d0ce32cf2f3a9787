package app.suite.client.network.tasks;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

import app.client.util.XmlHttp;
import base.util.AppConfig;

/**
 * Tells the program's own server of an order placed at a print service (the address is the order.notify.url setting).
 */
public class OrderTask {
    private String query;

    public OrderTask(String serviceId, String serviceName, String number, String productName, int price, String email) {
        query = "service_id=" + encode(serviceId) + "&service_name=" + encode(serviceName) + "&number=" + encode(number)
                + "&product=" + encode(productName) + "&price=" + price + "&email=" + encode(email);
    }

    /** Sends the notification; true when the server accepted it. */
    public boolean send() {
        String url = AppConfig.getInstance().getProperties().getProperty("order.notify.url", "");
        Document reply = XmlHttp.fetchDocument(url + (url.indexOf('?') < 0 ? "?" : "&") + query);
        return reply != null && "0".equals(reply.getDocumentElement().getAttribute("status"));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
