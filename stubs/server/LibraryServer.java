/*
 * LibraryServer: the stand-in for the school library's web service, which these machines can't
 * have: the SOAP 1.1 service PublicWeb.asmx and its image pages (captcha /cimage.aspx, book covers
 * /bks/..., announcement images).
 *
 * Plain Java 17, no framework; one file, run as `java stubs/server/LibraryServer.java` from the
 * project folder (stubs/server/start.sh does that, with the TLS key it makes). It does the real
 * work on its own in-memory store, filled at start from stubs/server/data.txt and then by the
 * app's calls: it registers users, issues captcha codes and checks each once, decrypts the login
 * with the app's own word arrays (read from src/main/res/values/words.xml at start), issues
 * tokens, keeps topics and replies per user with their client ids, stores uploaded books per
 * user, searches them together with its catalogue, and draws placeholder PNGs for covers and
 * announcement images.
 *
 * The captcha PNG shows its code as seven-segment digits and also carries it in a PNG tEXt chunk
 * with the key "Code", so that a test that fetches /cimage.aspx itself can read the code the way
 * a person reads the picture. Codes are only accepted once and only if issued.
 *
 * Options (all optional): --data FILE, --words FILE, --keystore FILE (PKCS12; no HTTPS without
 * it), --storepass PASS. It listens on 127.0.0.1, port 80 (http) and 443 (https).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LibraryServer {

    // ---------------------------------------------------------------- start

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Store store = new Store();
        store.loadWords(Path.of(opt.getOrDefault("words", "src/main/res/values/words.xml")));
        store.loadSeed(Path.of(opt.getOrDefault("data", "stubs/server/data.txt")));
        Service service = new Service(store);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", service);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        log("http on " + http.getAddress());

        if (opt.containsKey("keystore")) {
            char[] pass = opt.getOrDefault("storepass", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(opt.get("keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", service);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            log("https on " + https.getAddress());
        }
        log("ready: " + store.summary());
    }

    static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
        System.out.flush();
    }

    // ---------------------------------------------------------------- the store

    static final class User {
        int id;
        String name, email, password, telephone, recoveryWord;
    }

    static final class Book {
        int serverId;
        User owner;             // null for the catalogue
        int clientId = -1;
        String title = "", isbn = "", author = "", bookId = "", summary = "", barcode = "", category = "",
                imageFile = "", otherName = "", publisher = "", translator = "", year = "", edition = "",
                pages = "", price = "", notes = "", reservedBy = "", language = "";
        boolean original, withCd;
    }

    static final class Msg {
        int id, parentId, cId = -1;  // parentId 0 for a topic
        User owner;
        String title = "", message = "", replyBy = "", created = "";
        boolean isReply;
    }

    static final class Announcement {
        int id;
        String title, message, imageUrl;
    }

    static final class Store {
        final List<List<String>> words = new ArrayList<>();       // index 0 = aword
        final Map<String, User> usersByEmail = new LinkedHashMap<>();
        final Map<String, User> tokens = new HashMap<>();
        final Map<String, Long> captchas = new LinkedHashMap<>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Long> e) {
                return size() > 1000;
            }
        };
        final List<Book> books = new ArrayList<>();
        final List<Msg> messages = new ArrayList<>();
        final List<Announcement> announcements = new ArrayList<>();
        final SecureRandom random = new SecureRandom();
        int nextUserId = 1, nextBookId = 1, nextMessageId = 1;

        void loadWords(Path file) throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(file.toFile());
            Map<String, List<String>> arrays = new HashMap<>();
            NodeList lists = doc.getElementsByTagName("string-array");
            for (int i = 0; i < lists.getLength(); i++) {
                Element list = (Element) lists.item(i);
                List<String> items = new ArrayList<>();
                NodeList itemNodes = list.getElementsByTagName("item");
                for (int j = 0; j < itemNodes.getLength(); j++) {
                    items.add(itemNodes.item(j).getTextContent().trim());
                }
                arrays.put(list.getAttribute("name"), items);
            }
            for (char c = 'a'; c <= 'z'; c++) {
                List<String> list = arrays.get(c + "word");
                if (list == null) {
                    throw new IllegalStateException("no " + c + "word array in " + file);
                }
                words.add(list);
            }
        }

        /** The word the app picks for letter 1..26 and index mode, or null. */
        String word(int letter, int mode) {
            if (letter < 1 || letter > words.size() || mode < 0 || mode >= words.get(letter - 1).size()) {
                return null;
            }
            return words.get(letter - 1).get(mode);
        }

        void loadSeed(Path file) throws IOException {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s*\\|\\s*", -1);
                switch (f[0].trim()) {
                    case "user": {
                        User u = new User();
                        u.id = nextUserId++;
                        u.name = f[1];
                        u.email = f[2];
                        u.password = f[3];
                        u.telephone = f[4];
                        u.recoveryWord = "";
                        usersByEmail.put(u.email.toLowerCase(Locale.ROOT), u);
                        break;
                    }
                    case "book": {
                        Book b = new Book();
                        b.serverId = nextBookId++;
                        b.isbn = f[1];
                        b.title = f[2];
                        b.author = f[3];
                        b.summary = f[4];
                        b.language = f[5];
                        b.imageFile = f[6];
                        b.bookId = f[1];
                        books.add(b);
                        break;
                    }
                    case "announcement": {
                        Announcement a = new Announcement();
                        a.id = announcements.size() + 1;
                        a.title = f[1];
                        a.message = f[2];
                        a.imageUrl = f[3];
                        announcements.add(a);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown record in " + file + ": " + line);
                }
            }
        }

        String summary() {
            return usersByEmail.size() + " users, " + books.size() + " books, " + announcements.size() + " announcements";
        }

        synchronized String newCaptcha() {
            String code;
            do {
                code = String.format("%05d", random.nextInt(100000));
            } while (captchas.containsKey(code));
            captchas.put(code, System.currentTimeMillis());
            return code;
        }

        synchronized boolean useCaptcha(String code) {
            return code != null && captchas.remove(code.trim()) != null;
        }

        synchronized User user(String token) {
            return token == null ? null : tokens.get(token.trim());
        }

        synchronized String newToken(User u) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x));
            }
            tokens.put(sb.toString(), u);
            return sb.toString();
        }
    }

    // ---------------------------------------------------------------- HTTP

    static final class Service implements com.sun.net.httpserver.HttpHandler {
        private static final Pattern SLASHES = Pattern.compile("/{2,}");
        private final Store store;

        Service(Store store) {
            this.store = store;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try (ex) {
                // the raw request target: a target such as //bks//... would read as an authority
                String target = ex.getRequestURI().toString().replaceFirst("[?#].*", "");
                String path = SLASHES.matcher(URLDecoder.decode(target.replace("+", "%2B"), StandardCharsets.UTF_8)).replaceAll("/");
                String method = ex.getRequestMethod();
                if (path.equalsIgnoreCase("/PublicWeb.asmx")) {
                    if (method.equals("POST")) {
                        soap(ex);
                    } else {
                        send(ex, 200, "text/html; charset=utf-8", helpPage().getBytes(StandardCharsets.UTF_8));
                    }
                } else if (path.equalsIgnoreCase("/cimage.aspx") && method.equals("GET")) {
                    String code = store.newCaptcha();
                    log("GET " + path + " -> captcha issued");
                    send(ex, 200, "image/png", Images.captcha(code));
                } else if (path.toLowerCase(Locale.ROOT).startsWith("/bks/") && method.equals("GET")) {
                    cover(ex, path);
                } else if (method.equals("GET") && announcementImage(ex, path)) {
                    // sent
                } else {
                    log(method + " " + path + " -> 404");
                    send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                log("error: " + e);
                try {
                    send(ex, 500, "text/plain; charset=utf-8", ("Server error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // the response had already started
                }
            }
        }

        private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }

        private String helpPage() {
            return "<html><body><h1>PublicWeb</h1><p>Library web service stand-in. Operations: "
                    + String.join(", ", Operations.NAMES) + "</p></body></html>";
        }

        private void cover(HttpExchange ex, String path) throws IOException {
            String[] parts = path.substring(1).split("/");
            Book book = null;
            if (parts.length == 3 && parts[2].length() > 7 && parts[2].substring(0, 7).equals(parts[1])) {
                synchronized (store) {
                    for (Book b : store.books) {
                        if (b.imageFile.equals(parts[2])) {
                            book = b;
                            break;
                        }
                    }
                }
            }
            if (book == null) {
                log("GET " + path + " -> 404 (no such cover)");
                send(ex, 404, "text/plain; charset=utf-8", "No such cover".getBytes(StandardCharsets.UTF_8));
                return;
            }
            log("GET " + path + " -> cover of book " + book.serverId);
            send(ex, 200, "image/png", Images.placeholder(120, 160, book.title));
        }

        private boolean announcementImage(HttpExchange ex, String path) throws IOException {
            Announcement found = null;
            synchronized (store) {
                for (Announcement a : store.announcements) {
                    if (!a.imageUrl.isEmpty() && a.imageUrl.equalsIgnoreCase(path)) {
                        found = a;
                    }
                }
            }
            if (found == null) {
                return false;
            }
            log("GET " + path + " -> image of announcement " + found.id);
            send(ex, 200, "image/png", Images.placeholder(320, 180, found.title));
            return true;
        }

        private void soap(HttpExchange ex) throws Exception {
            byte[] request = ex.getRequestBody().readAllBytes();
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element op;
            try {
                Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(request));
                NodeList bodies = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
                op = bodies.getLength() == 0 ? null : firstElement(bodies.item(0));
            } catch (Exception e) {
                op = null;
            }
            if (op == null) {
                log("POST /PublicWeb.asmx -> 400 (no SOAP body)");
                send(ex, 400, "text/xml; charset=utf-8", fault("soap:Client", "The request is not a SOAP 1.1 envelope with a body").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = op.getLocalName();
            Map<String, String> params = new HashMap<>();
            for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            String result = new Operations(store).call(name, params);
            if (result == null) {
                log("POST " + name + " -> 500 (unknown operation)");
                send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Unknown operation " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            log("POST " + name + " -> " + (result.length() > 120 ? result.substring(0, 120) + "..." : result));
            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + xml(result)
                    + "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>";
            send(ex, 200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
        }

        private static Element firstElement(Node parent) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    return (Element) n;
                }
            }
            return null;
        }

        private static String fault(String code, String text) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                    + "<faultcode>" + code + "</faultcode><faultstring>" + xml(text) + "</faultstring>"
                    + "</soap:Fault></soap:Body></soap:Envelope>";
        }
    }

    static String xml(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    // ---------------------------------------------------------------- the operations

    static final class Operations {
        static final String[] NAMES = {"EnterXWithC", "RegisterAccountX", "GetTopLevelMessagesJson",
                "UpdateTopMsgClientId", "AddNewClientMessage", "GetSubLevelMessagesJson", "UpdateSubMsgClientId",
                "GetAnouncementsFreeJson", "AddYQNewBook", "SearchByIsbnFree", "SearchByTitleFree", "DownloadBookList"};
        private static final byte[] IV = {0x26, 0x76, 0x22, 0x17, 0x01, 0x07, 0x0f, 0x0e, 0x11, 0x38, 0x18, 0x48, 0x41, 0x29, 0x11, 0x31};
        static final String DENIED = "Access Denied!";
        static final String NONE = "No record found!";
        private final Store store;

        Operations(Store store) {
            this.store = store;
        }

        /** The result text of operation name, or null for an unknown operation. */
        String call(String name, Map<String, String> p) throws Exception {
            synchronized (store) {
                switch (name) {
                    case "EnterXWithC": return login(p);
                    case "RegisterAccountX": return register(p);
                    case "GetTopLevelMessagesJson": return messages(p.get("token"), null);
                    case "GetSubLevelMessagesJson": return messages(p.get("token"), p.getOrDefault("parentId", ""));
                    case "AddNewClientMessage": return addMessage(p);
                    case "UpdateTopMsgClientId": return updateClientIds(p, true);
                    case "UpdateSubMsgClientId": return updateClientIds(p, false);
                    case "GetAnouncementsFreeJson": return announcements();
                    case "AddYQNewBook": return addBooks(p);
                    case "SearchByIsbnFree": return search(p.getOrDefault("isbn", ""), true);
                    case "SearchByTitleFree": return search(p.getOrDefault("title", ""), false);
                    case "DownloadBookList": return bookList(p);
                    default: return null;
                }
            }
        }

        private static String text(Map<String, String> p, String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }

        private static int integer(String s, int otherwise) {
            try {
                return Integer.parseInt(s.trim());
            } catch (Exception e) {
                return otherwise;
            }
        }

        private static String now() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }

        private String login(Map<String, String> p) {
            if (!store.useCaptcha(p.get("parameter3"))) {
                return "Wrong validation code";
            }
            String word = store.word(integer(text(p, "tg"), 0) - 2874, integer(text(p, "mode"), -1));
            if (word == null) {
                return "Login failed";
            }
            String email, password;
            try {
                byte[] key = MessageDigest.getInstance("MD5").digest(word.getBytes(StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
                email = new String(cipher.doFinal(Base64.getDecoder().decode(text(p, "parameter1").replaceAll("\\s", ""))), StandardCharsets.UTF_8);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
                password = new String(cipher.doFinal(Base64.getDecoder().decode(text(p, "parameter2").replaceAll("\\s", ""))), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "Login failed";
            }
            User u = store.usersByEmail.get(email.trim().toLowerCase(Locale.ROOT));
            if (u == null || !u.password.equals(password)) {
                return "Login failed";
            }
            return store.newToken(u) + ":" + u.id;
        }

        private String register(Map<String, String> p) {
            String name = text(p, "username"), email = text(p, "email"), password = p.getOrDefault("password", "");
            if (name.isEmpty()) {
                return "Error: a user name is required";
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return "Error: a valid email address is required";
            }
            if (password.isEmpty()) {
                return "Error: a password is required";
            }
            if (store.usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
                return "Error: the email " + email + " is already registered";
            }
            String word = store.word(integer(text(p, "tg"), 0), integer(text(p, "mode"), -1));
            if (word == null || !word.equals(text(p, "recoveryWord"))) {
                return "Error: the recovery word does not match its indexes";
            }
            User u = new User();
            u.id = store.nextUserId++;
            u.name = name;
            u.email = email;
            u.password = password;
            u.telephone = text(p, "telephone");
            u.recoveryWord = word;
            store.usersByEmail.put(email.toLowerCase(Locale.ROOT), u);
            return "Registered";
        }

        /** Topics (parent null) or the replies of topic parent, of the token's user. */
        private String messages(String token, String parent) {
            User u = store.user(token);
            if (u == null) {
                return DENIED;
            }
            int parentId = parent == null ? 0 : integer(parent, -1);
            StringBuilder sb = new StringBuilder();
            for (Msg m : store.messages) {
                if (m.owner != u || m.parentId != parentId || parentId < 0) {
                    continue;
                }
                sb.append(sb.length() == 0 ? "[" : ",").append("{\"Id\":").append(m.id);
                if (parent == null) {
                    sb.append(",\"Title\":").append(json(m.title));
                }
                sb.append(",\"Message\":").append(json(m.message))
                        .append(",\"ReplyBy\":").append(json(m.replyBy))
                        .append(",\"IsReply\":").append(m.isReply)
                        .append(",\"created\":").append(json(m.created))
                        .append(",\"cId\":").append(m.cId);
                if (parent != null) {
                    sb.append(",\"ParentId\":").append(m.parentId);
                }
                sb.append('}');
            }
            return sb.length() == 0 ? NONE : sb.append(']').toString();
        }

        private String addMessage(Map<String, String> p) {
            User u = store.user(p.get("token"));
            if (u == null) {
                return DENIED;
            }
            Msg m = new Msg();
            String parent = text(p, "parentId");
            if (!parent.isEmpty()) {
                int parentId = integer(parent, -1);
                boolean known = false;
                for (Msg t : store.messages) {
                    known |= t.id == parentId && t.parentId == 0 && t.owner == u;
                }
                if (!known) {
                    return "Error: no topic " + parent;
                }
                m.parentId = parentId;
            } else {
                m.title = text(p, "title");
            }
            m.id = store.nextMessageId++;
            m.owner = u;
            m.message = p.getOrDefault("message", "");
            m.replyBy = u.name;
            m.isReply = false;
            m.created = now();
            m.cId = integer(text(p, "clientId"), -1);
            store.messages.add(m);
            return "Successful:" + m.id;
        }

        /** pairs = serverId:localId joined by ",": the client's ids for the user's topics or replies. */
        private String updateClientIds(Map<String, String> p, boolean topics) {
            User u = store.user(p.get("token"));
            if (u == null) {
                return DENIED;
            }
            List<String> unknown = new ArrayList<>();
            for (String pair : text(p, "pairs").split(",")) {
                if (pair.isBlank()) {
                    continue;
                }
                String[] ids = pair.trim().split(":");
                Msg found = null;
                if (ids.length == 2) {
                    int serverId = integer(ids[0], -1);
                    for (Msg m : store.messages) {
                        if (m.id == serverId && m.owner == u && (m.parentId == 0) == topics) {
                            found = m;
                        }
                    }
                }
                int localId = ids.length == 2 ? integer(ids[1], -1) : -1;
                if (found == null || localId < 0) {
                    unknown.add(pair.trim());
                } else {
                    found.cId = localId;
                }
            }
            return unknown.isEmpty() ? "Successful" : "Error: unknown pairs " + String.join(",", unknown);
        }

        private String announcements() {
            StringBuilder sb = new StringBuilder();
            for (Announcement a : store.announcements) {
                sb.append(sb.length() == 0 ? "[" : ",")
                        .append("{\"id\":").append(a.id)
                        .append(",\"Title\":").append(json(a.title))
                        .append(",\"Message\":").append(json(a.message))
                        .append(",\"hasImage\":").append(!a.imageUrl.isEmpty())
                        .append(",\"ImageUrl\":").append(json(a.imageUrl))
                        .append(",\"ImageId\":").append(a.imageUrl.isEmpty() ? 0 : a.id)
                        .append('}');
            }
            return sb.length() == 0 ? NONE : sb.append(']').toString();
        }

        /** books = BookRecord.toFieldString() + "|||" per book: 24 fields "[..],[..],...". */
        private String addBooks(Map<String, String> p) {
            User u = store.user(p.get("token"));
            if (u == null) {
                return DENIED;
            }
            List<String[]> records = new ArrayList<>();
            for (String record : p.getOrDefault("books", "").split(Pattern.quote("|||"))) {
                record = record.trim();
                if (record.isEmpty()) {
                    continue;
                }
                String[] f = record.startsWith("[") && record.endsWith("]")
                        ? record.substring(1, record.length() - 1).split(Pattern.quote("],["), -1) : new String[0];
                if (f.length != 24 || integer(f[0], -1) < 0) {
                    return "Error: a book record is not 24 bracketed fields starting with its id";
                }
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].equals("null") ? "" : f[i];
                }
                records.add(f);
            }
            if (records.isEmpty()) {
                return "Error: no books";
            }
            StringBuilder result = new StringBuilder("Successful:");
            for (String[] f : records) {
                int clientId = integer(f[0], -1);
                Book b = null;
                for (Book x : store.books) {
                    if (x.owner == u && x.clientId == clientId) {
                        b = x;
                    }
                }
                if (b == null) {
                    b = new Book();
                    b.serverId = store.nextBookId++;
                    b.owner = u;
                    b.clientId = clientId;
                    store.books.add(b);
                }
                b.title = f[1];
                b.isbn = f[2];
                b.author = f[3];
                b.bookId = f[4];
                b.summary = f[5];
                b.barcode = f[6];
                b.category = f[7];
                b.imageFile = f[8];
                b.otherName = f[10];
                b.publisher = f[11];
                b.translator = f[12];
                b.original = Boolean.parseBoolean(f[13]);
                b.year = f[14];
                b.edition = f[15];
                b.pages = f[16];
                b.withCd = Boolean.parseBoolean(f[17]);
                b.price = f[18];
                b.notes = f[22];
                b.reservedBy = f[23];
                result.append(result.length() == 11 ? "" : ",").append(clientId).append(':').append(b.serverId);
            }
            return result.toString();
        }

        private String search(String query, boolean byIsbn) {
            String q = query.trim().toLowerCase(Locale.ROOT);
            String isbn = q.replaceAll("[^0-9x]", "");
            String[] words = q.split("\\s+");
            StringBuilder sb = new StringBuilder();
            for (Book b : store.books) {
                boolean match;
                if (byIsbn) {
                    match = !isbn.isEmpty() && b.isbn.toLowerCase(Locale.ROOT).replaceAll("[^0-9x]", "").equals(isbn);
                } else {
                    String title = b.title.toLowerCase(Locale.ROOT);
                    match = !q.isEmpty();
                    for (String w : words) {
                        match &= title.contains(w);
                    }
                }
                if (!match) {
                    continue;
                }
                sb.append(sb.length() == 0 ? "[" : ",")
                        .append("{\"Id\":").append(b.serverId)
                        .append(",\"Title\":").append(json(b.title))
                        .append(",\"Author\":").append(json(b.author))
                        .append(",\"ISBN\":").append(json(b.isbn))
                        .append(",\"Summary\":").append(json(b.summary))
                        .append(",\"fileId\":").append(json(b.bookId))
                        .append(",\"Language\":").append(json(b.language))
                        .append(",\"ImageFile\":").append(json(b.imageFile))
                        .append('}');
            }
            return sb.length() == 0 ? NONE : sb.append(']').toString();
        }

        private String bookList(Map<String, String> p) {
            User u = store.user(p.get("token"));
            if (u == null) {
                return DENIED;
            }
            StringBuilder sb = new StringBuilder();
            for (Book b : store.books) {
                if (b.owner != u) {
                    continue;
                }
                sb.append(sb.length() == 0 ? "[" : ",")
                        .append("{\"clientid\":").append(b.clientId)
                        .append(",\"bookname\":").append(json(b.title))
                        .append(",\"bookid\":").append(json(b.bookId))
                        .append(",\"OtherName\":").append(json(b.otherName))
                        .append(",\"ISBN\":").append(json(b.isbn))
                        .append(",\"Author\":").append(json(b.author))
                        .append(",\"Desc\":").append(json(b.summary))
                        .append(",\"Barcode\":").append(json(b.barcode))
                        .append(",\"category\":").append(json(b.category))
                        .append(",\"filename\":").append(json(b.imageFile))
                        .append(",\"publisher\":").append(json(b.publisher))
                        .append(",\"translator\":").append(json(b.translator))
                        .append(",\"isOriginal\":").append(b.original)
                        .append(",\"yearOfPublication\":").append(json(b.year))
                        .append(",\"edition\":").append(json(b.edition))
                        .append(",\"pages\":").append(json(b.pages))
                        .append(",\"withCD\":").append(b.withCd)
                        .append(",\"price\":").append(json(b.price))
                        .append(",\"customField1\":").append(json(b.reservedBy))
                        .append(",\"notes\":").append(json(b.notes))
                        .append(",\"yqMainBDBookId\":").append(b.serverId)
                        .append('}');
            }
            return sb.length() == 0 ? NONE : sb.append(']').toString();
        }
    }

    // ---------------------------------------------------------------- pictures

    static final class Images {
        // segments a..g of the digits 0-9, as bits (a = 1, b = 2, ... g = 64)
        private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

        /** A PNG showing code as seven-segment digits, carrying it also as the tEXt chunk "Code". */
        static byte[] captcha(String code) throws IOException {
            BufferedImage img = new BufferedImage(30 * code.length() + 20, 60, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xf4f1e8));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setColor(new Color(0x1f3a5f));
            for (int i = 0; i < code.length(); i++) {
                int s = SEGMENTS[code.charAt(i) - '0'], x = 10 + 30 * i, y = 10, w = 18, h = 4, l = 20;
                if ((s & 1) != 0) g.fillRect(x + 2, y, w - 4, h);                 // a
                if ((s & 2) != 0) g.fillRect(x + w - h, y + 2, h, l - 2);         // b
                if ((s & 4) != 0) g.fillRect(x + w - h, y + l + 2, h, l - 2);     // c
                if ((s & 8) != 0) g.fillRect(x + 2, y + 2 * l - h + 2, w - 4, h); // d
                if ((s & 16) != 0) g.fillRect(x, y + l + 2, h, l - 2);            // e
                if ((s & 32) != 0) g.fillRect(x, y + 2, h, l - 2);                // f
                if ((s & 64) != 0) g.fillRect(x + 2, y + l - h / 2 + 1, w - 4, h); // g
            }
            g.dispose();
            return withText(png(img), "Code", code);
        }

        /** A solid rectangle, with its caption when a font is at hand. */
        static byte[] placeholder(int width, int height, String caption) throws IOException {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((caption.hashCode() & 0xff) / 255f, 0.35f, 0.75f));
            g.fillRect(0, 0, width, height);
            try {
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
                int y = 20;
                StringBuilder line = new StringBuilder();
                for (String word : (caption + " ").split(" ")) {
                    if (line.length() > 0 && g.getFontMetrics().stringWidth(line + " " + word) > width - 12) {
                        g.drawString(line.toString(), 6, y);
                        y += 16;
                        line.setLength(0);
                    }
                    line.append(line.length() > 0 ? " " : "").append(word);
                }
                g.drawString(line.toString(), 6, y);
            } catch (Throwable noFonts) {
                // the rectangle alone will do
            }
            g.dispose();
            return png(img);
        }

        private static byte[] png(BufferedImage img) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }

        /** png with a tEXt chunk key=value inserted before its IEND chunk (the last 12 bytes). */
        private static byte[] withText(byte[] png, String key, String value) {
            byte[] data = (key + "\0" + value).getBytes(StandardCharsets.ISO_8859_1);
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            int n = data.length;
            chunk.write(n >>> 24);
            chunk.write(n >>> 16);
            chunk.write(n >>> 8);
            chunk.write(n);
            byte[] typeAndData = new byte[4 + n];
            System.arraycopy("tEXt".getBytes(StandardCharsets.ISO_8859_1), 0, typeAndData, 0, 4);
            System.arraycopy(data, 0, typeAndData, 4, n);
            chunk.writeBytes(typeAndData);
            CRC32 crc = new CRC32();
            crc.update(typeAndData);
            long c = crc.getValue();
            chunk.write((int) (c >>> 24));
            chunk.write((int) (c >>> 16));
            chunk.write((int) (c >>> 8));
            chunk.write((int) c);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(png, 0, png.length - 12);
            out.writeBytes(chunk.toByteArray());
            out.write(png, png.length - 12, 12);
            return out.toByteArray();
        }
    }
}
