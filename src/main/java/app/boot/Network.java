package app.boot;

import base.util.net.Connection;

/**
 * Gives the connection to the account server, whose address is the property "account.url".
 */
public class Network {
    private Connection connection;

    public Network(Kernel kernel) {
    }

    public synchronized Connection get() {
        if (connection == null) {
            connection = new Connection(AppProperties.getInstance().getProperty("account.url", ""));
        }
        return connection;
    }
}
