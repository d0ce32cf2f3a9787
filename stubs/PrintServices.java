// Stand-in for the print-service directory (the provider list print.service.providers points at), two
// print services and the program's own order-notification server (order.notify.url). Not the real
// services: accounts and upload sessions live in memory for one run; photos and orders go to DATA_DIR.
// Provider "photoprint" offers "quickprints" (login required, HTTP upload to /upload); provider "ftpprint"
// offers "bulkprints" (no login, FTP upload to the FTP server of FTP_ADDRESS, Debian's python3-pyftpdlib):
//   /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p FTPPORT -u USER -P PASS -d DATA_DIR -w
//   java stubs/PrintServices.java PORT USER:PASS@127.0.0.1:FTPPORT DATA_DIR
// XML replies carry status="0" on success; 1 = refused, 10 = unknown login, 11 = wrong password.

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PrintServices {
    /** A print service of a provider; an FTP service asks no login, an HTTP one does. */
    record Service(String provider, String id, String name, boolean ftp, List<String> countries) {}

    /** One answer: HTTP code, content type and body. */
    record Reply(int code, String type, byte[] data) {}

    private final List<Service> services = List.of(
            new Service("photoprint", "quickprints", "Quick Prints", false, List.of("CH", "DE", "AT", "FR", "GB", "US")),
            new Service("ftpprint", "bulkprints", "Bulk Prints", true, List.of("CH", "DE", "AT")));
    private final Map<String, Map<String, String>> accounts = new HashMap<>(); // service -> login -> password
    private final Map<String, String> sessions = new HashMap<>(); // upload session -> service; its files in DATA_DIR/<session>
    private final SecureRandom random = new SecureRandom();
    private final String base, ftpLogin, ftpPassword, ftpServer;
    private final Path dataDir;

    PrintServices(int port, String ftpAddress, Path dataDir) {
        base = "http://127.0.0.1:" + port + "/";
        int at = ftpAddress.lastIndexOf('@'), colon = ftpAddress.indexOf(':');
        ftpLogin = ftpAddress.substring(0, colon);
        ftpPassword = ftpAddress.substring(colon + 1, at);
        ftpServer = ftpAddress.substring(at + 1);
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        PrintServices stub = new PrintServices(port, args[1], Path.of(args[2]).toAbsolutePath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Print services stand-in on " + stub.base + "providers (FTP uploads to " + stub.ftpServer + ", data in " + stub.dataDir + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            p.putAll(parse(new String(body, ISO_8859_1)));
        }
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            reply = answer(path, p, "POST".equals(exchange.getRequestMethod()), type, body);
        } catch (IOException | RuntimeException x) {
            System.out.println(path + ": " + x);
            reply = xml(1, "");
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + p + " -> " + reply.code() + (reply.type().contains("xml") ? new String(reply.data(), UTF_8).replaceAll("(?s).*<result( status=\"[0-9]+\").*", "$1") : ""));
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.code(), reply.data().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.data());
        }
    }

    private Reply answer(String path, Map<String, String> p, boolean post, String type, byte[] body) throws IOException {
        Service service = services.stream().filter(s -> s.id().equals(p.get("service"))).findFirst().orElse(null);
        String session = p.get("session");
        boolean completed = session != null && Files.exists(dataDir.resolve(session).resolve("completed"));
        if (service == null && List.of("/signup", "/lostpassword", "/info").contains(path)) {
            return html("Print services", "<p>Unknown service.</p>");
        }
        switch (path) {
        case "/providers":
            return xml(0, "<providers>" + services.stream().map(s -> "<provider>" + element("id", s.provider())
                    + element("getServicesMethod", base + "services?provider=" + s.provider() + "&country=%COUNTRY%&language=%LANGUAGE%")
                    + "</provider>").collect(Collectors.joining()) + "</providers>");
        case "/services":
            if (services.stream().noneMatch(s -> s.provider().equals(p.get("provider")))) {
                return xml(1, "");
            }
            return xml(0, "<services>" + services.stream().filter(s -> s.provider().equals(p.get("provider")) && s.countries().contains(p.get("country")))
                    .map(s -> serviceXml(s, p.getOrDefault("language", ""))).collect(Collectors.joining()) + "</services>");
        case "/create":
            if (service == null) {
                return xml(1, "");
            }
            if (!service.ftp()) {
                String password = accountsOf(service).get(p.getOrDefault("login", ""));
                if (password == null || !password.equals(p.get("password"))) {
                    return xml(password == null ? 10 : 11, "");
                }
            }
            session = random.ints(16, 0, 62).mapToObj(i -> String.valueOf("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(i))).collect(Collectors.joining());
            Files.createDirectories(dataDir.resolve(session));
            sessions.put(session, service.id());
            return xml(0, element("session_id", session) + (service.ftp()
                    ? "<upload type=\"ftp\">" + element("server", ftpServer.substring(0, ftpServer.lastIndexOf(':'))) + element("port", ftpServer.substring(ftpServer.lastIndexOf(':') + 1)) + element("login", ftpLogin) + element("password", ftpPassword) + element("path", "/" + session) + "</upload>"
                    : "<upload type=\"http\">" + element("method", base + "upload") + "</upload>"));
        case "/upload":
            Map<String, byte[]> parts = multipart(type, body);
            session = new String(parts.getOrDefault("dir_id", new byte[0]), UTF_8);
            String index = new String(parts.getOrDefault("photo_index", new byte[0]), UTF_8);
            if (!sessions.containsKey(session) || Files.exists(dataDir.resolve(session).resolve("completed")) || !index.matches("[0-9]{1,9}") || !parts.containsKey("photo") || !parts.containsKey("thumbnail")) {
                return xml(1, "");
            }
            Files.write(dataDir.resolve(session).resolve("photo_" + index + ".jpg"), parts.get("photo"));
            Files.write(dataDir.resolve(session).resolve("thumb_" + index + ".jpg"), parts.get("thumbnail"));
            return xml(0, "");
        case "/complete":
            if (!sessions.containsKey(session) || completed) {
                return xml(1, "");
            }
            Files.writeString(dataDir.resolve(session).resolve("completed"), "completed " + Instant.now() + "\n");
            return xml(0, "");
        case "/cancel":
            if (sessions.remove(session) == null) {
                return xml(1, "");
            }
            try (Stream<Path> files = Files.walk(dataDir.resolve(session))) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            return xml(0, "");
        case "/order":
            if (!sessions.containsKey(session)) {
                return html("Order", "<p>There is no upload session " + escape(session) + ".</p>");
            }
            List<String> photos;
            try (Stream<Path> files = Files.list(dataDir.resolve(session))) {
                photos = files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".jpg") && !f.startsWith("thumb_")).sorted().collect(Collectors.toList());
            }
            return html("Order " + session + " at " + sessions.get(session), "<p>Customer: " + escape(p.getOrDefault("login", "(none)")) + ". Upload "
                    + (completed ? "confirmed" : "not confirmed") + ". " + photos.size() + " photos received:</p><ul>"
                    + photos.stream().map(f -> "<li>" + escape(f) + "</li>").collect(Collectors.joining()) + "</ul>");
        case "/signup":
            String login = p.getOrDefault("login", ""), password = p.getOrDefault("password", "");
            if (!post) {
                return html("Sign-up at " + service.name(), "<form method=\"post\" action=\"/signup\"><input type=\"hidden\" name=\"service\" value=\"" + service.id()
                        + "\">Login: <input name=\"login\"> Password: <input type=\"password\" name=\"password\"> <input type=\"submit\" value=\"Sign up\"></form>");
            }
            String result = (login.isEmpty() || password.isEmpty()) ? "A login and a password are needed."
                    : (accountsOf(service).putIfAbsent(login, password) == null) ? "The account " + escape(login) + " is created." : "The login " + escape(login) + " exists already.";
            return html("Sign-up at " + service.name(), "<p>" + result + "</p>");
        case "/lostpassword":
            if (!p.containsKey("login")) {
                return html("Lost password at " + service.name(), "<form action=\"/lostpassword\"><input type=\"hidden\" name=\"service\" value=\"" + service.id()
                        + "\">Login: <input name=\"login\"> <input type=\"submit\" value=\"Send\"></form>");
            }
            password = accountsOf(service).get(p.get("login"));
            return html("Lost password at " + service.name(), "<p>" + (password == null ? "There is no account " + escape(p.get("login")) + "."
                    : "The password of " + escape(p.get("login")) + " is " + escape(password) + ".") + "</p>");
        case "/info":
            return html(service.name() + ": " + p.getOrDefault("page", ""), "<p>" + service.name() + " of " + service.provider() + " prints for "
                    + String.join(", ", service.countries()) + (service.ftp() ? "; photos arrive by FTP." : "; photos arrive by HTTP, customers log in.") + "</p>");
        case "/notify":
            if (p.getOrDefault("service_id", "").isEmpty() || p.getOrDefault("number", "").isEmpty()) {
                return xml(1, "");
            }
            String line = Stream.of("service_id", "service_name", "number", "product", "price", "email")
                    .map(key -> key + "=" + p.getOrDefault(key, "").replaceAll("[\r\n]", " ")).collect(Collectors.joining("&"));
            Files.writeString(dataDir.resolve("orders.txt"), line + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return xml(0, "");
        default:
        }
        return new Reply(404, "text/plain; charset=UTF-8", ("No such page: " + path + "\n").getBytes(UTF_8));
    }

    private String serviceXml(Service s, String language) {
        String page = base + "info?service=" + s.id() + "&page=";
        // The FTP service is entered without a login: a literal %LOGIN% would be a bad URI.
        return "<service>" + element("id", s.provider()) + element("name", s.id()) + element("description", s.name())
                + element("language", language) + element("logo", base + "logo/" + s.id() + ".png")
                + "<information>" + element("home_page", page + "home") + element("conditions_page", page + "conditions")
                + element("pricelist_page", page + "prices") + "</information><order_process>" + (s.ftp() ? "" : "<ask_email_as_login/>")
                + element("signup_page", base + "signup?service=" + s.id()) + element("lostpassword_page", base + "lostpassword?service=" + s.id())
                + element("order_page", base + "order?session=%SESSION%" + (s.ftp() ? "" : "&login=%LOGIN%"))
                + "<methods><createUploadSession login_required=\"" + !s.ftp() + "\">"
                + escape(base + "create?service=" + s.id() + (s.ftp() ? "" : "&login=%LOGIN%&password=%PASSWORD%")) + "</createUploadSession>"
                + element("uploadSessionCompleted", base + "complete?session=%SESSION%")
                + element("uploadSessionCancelled", base + "cancel?session=%SESSION%") + "</methods></order_process></service>";
    }

    private Map<String, String> accountsOf(Service service) {
        return accounts.computeIfAbsent(service.id(), id -> new HashMap<>());
    }

    /** The parts of a multipart/form-data body by field name, their bytes as sent. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("^multipart/form-data;.*boundary=\"?([^\";]+)").matcher(type);
        // ISO-8859-1 turns each byte into one char and back, so the text keeps binary parts as they came.
        String data = "\r\n" + new String(body, ISO_8859_1), delimiter = boundary.find() ? "\r\n--" + boundary.group(1) : null;
        for (int at = (delimiter == null) ? -1 : data.indexOf(delimiter), next; at >= 0; at = next) {
            int start = at + delimiter.length() + 2, headersEnd = data.indexOf("\r\n\r\n", start);
            next = data.indexOf(delimiter, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(data.substring(start, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), data.substring(headersEnd + 4, next).getBytes(ISO_8859_1));
            }
        }
        return parts;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            }
        }
        return p;
    }

    /** Decodes a URL-encoded value; a bad %-escape leaves the value as it came. */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, UTF_8);
        } catch (IllegalArgumentException x) {
            return value;
        }
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply xml(int status, String content) {
        return new Reply(200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result status=\"" + status + "\">" + content + "</result>").getBytes(UTF_8));
    }

    private static Reply html(String title, String content) {
        return new Reply(200, "text/html; charset=UTF-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + content + "</body></html>\n").getBytes(UTF_8));
    }
}
