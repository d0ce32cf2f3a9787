package base.util.net;

/**
 * The connection to the account service, known by its address; the requests of
 * app.service.request are posted there.
 */
public class Connection {
    private String url;

    public Connection(String url) {
        this.url = url;
    }

    /** Returns the address of the account service. */
    public String getUrl() {
        return url;
    }
}
