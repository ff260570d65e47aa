// Stand-in for the app's servers (none can be had here): one HTTPS server on port 443 that answers
// every host the app calls, from state it keeps (users, memos, profile images and due dates, push
// tokens, link-button accesses), seeded from stubs/server/seed.tsv; other paths are served from the
// files in stubs/server/www. The hosts file and key store that point the app's host names at it
// are set up by build-res.sh and the surefire argLine.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static class User {
        public String email, hashedPassword, nickname, age, sex, job, babyAge;
        public int userId;
        public final Long[] birthdays = new Long[6];
        public final Map<Integer, byte[]> images = new HashMap<>();
        public final List<String[]> memos = new ArrayList<>(); // page, myojiKanji, namae, sex
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** Mails the real server would send, by address: the temporary password of a new user. */
    public final Map<String, String> mails = new HashMap<>();
    public final List<String> pushRegistrations = new ArrayList<>();
    public final List<String> buttonLinkAccesses = new ArrayList<>();
    /** The paths asked for, in order. */
    public final List<String> requests = new ArrayList<>();
    /** Answers given in place of the files in stubs/server/www or the app's calls, by path; null answers 404. */
    public final Map<String, byte[]> pages = new HashMap<>();
    private final File root = new File("stubs/server");
    private HttpsServer server;
    private int nextUserId = 1;

    public StubServer start() throws Exception {
        for (String line : Files.readAllLines(new File(root, "seed.tsv").toPath())) {
            String[] f = line.split("\t");
            if (f[0].equals("user")) {
                User user = addUser(f[1], f[3], f[4], f[5], f[6], f[7]);
                user.hashedPassword = sha256(f[2]);
            } else if (f[0].equals("memo")) {
                users.get(f[1]).memos.add(new String[] {f[2], f[3], f[4], f[5]});
            }
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private User addUser(String email, String nickname, String age, String sex, String job, String babyAge) {
        User user = new User();
        user.email = email;
        user.userId = nextUserId++;
        setProfile(user, nickname, age, sex, job, babyAge);
        users.put(email, user);
        return user;
    }

    private static void setProfile(User user, String nickname, String age, String sex, String job, String babyAge) {
        user.nickname = nickname;
        user.age = age;
        user.sex = sex;
        user.job = job;
        user.babyAge = babyAge;
    }

    public static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            if (exchange.getRequestMethod().equals("POST") && path.equals("/mapp/userMyPageImage.htm")) {
                parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, p);
            } else if (exchange.getRequestURI().getRawQuery() != null) {
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            byte[] answer;
            synchronized (this) {
                requests.add(path);
                answer = answer(path, p);
            }
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private byte[] answer(String path, Map<String, String> p) throws Exception {
        String text;
        if (pages.containsKey(path)) {
            return pages.get(path);
        }
        if (path.startsWith("/profileImages/")) {
            String[] id = path.substring("/profileImages/".length()).replace(".jpg", "").split("_");
            User owner = userById(id[0]);
            return owner == null ? null : owner.images.get(Integer.parseInt(id[1]));
        }
        if (!path.startsWith("/mapp/")) {
            File file = new File(root, "www" + path);
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        User user = users.get(p.get("email"));
        boolean loggedIn = user != null && user.hashedPassword != null && user.hashedPassword.equals(p.get("hashedPassword"));
        switch (path) {
            case "/mapp/userRegist.htm":
                if (users.containsKey(p.get("email"))) {
                    text = "mailaddress-error";
                } else {
                    User added = addUser(p.get("email"), p.get("nickname"), p.get("age"), p.get("sex"), p.get("job"), p.get("babyAge"));
                    String password = UUID.randomUUID().toString().substring(0, 8);
                    added.hashedPassword = sha256(password);
                    mails.put(added.email, password);
                    // The temporary password is only printed to the console and kept in mails, so
                    // a tester can read it there and log in with it.
                    System.out.println("[stub server] mail to " + added.email + ": temporary password " + password);
                    text = "success";
                }
                break;
            case "/mapp/userMyPageJSON.htm":
                text = loggedIn ? userJson(user) : "fail";
                break;
            case "/mapp/userMyPage.htm":
                User origin = users.get(p.get("originEmail"));
                if (origin == null || !origin.hashedPassword.equals(p.get("originHashedPassword"))) {
                    text = "fail";
                } else if (user != null && user != origin) {
                    text = "mailaddress-error";
                } else {
                    users.remove(origin.email);
                    origin.email = p.get("email");
                    users.put(origin.email, origin);
                    setProfile(origin, p.get("nickname"), p.get("age"), p.get("sex"), p.get("job"), p.get("babyAge"));
                    if (!p.get("hashedPassword").isEmpty()) {
                        origin.hashedPassword = p.get("hashedPassword");
                    }
                    text = "success";
                }
                break;
            case "/mapp/namaeMemoJSON.htm":
                if (!loggedIn) {
                    text = "fail";
                    break;
                }
                StringBuilder list = new StringBuilder();
                for (String[] memo : user.memos) {
                    if (memo[0].equals(p.get("page"))) {
                        list.append(list.length() == 0 ? "" : ",").append("{\"MYOJIKANJI\":").append(quote(memo[1]))
                                .append(",\"NAMAE\":").append(quote(memo[2])).append(",\"SEX\":").append(quote(memo[3])).append("}");
                    }
                }
                text = "{\"list\":[" + list + "]}";
                break;
            case "/mapp/deleteNamaeMemo.htm":
                text = loggedIn && user.memos.removeIf(memo -> memo[0].equals(p.get("page")) && memo[1].equals(p.get("myojiKanji"))
                        && memo[2].equals(p.get("namae")) && memo[3].equals(p.get("sex"))) ? "success" : "fail";
                break;
            case "/mapp/userMyPageImage.htm":
                User u = userById(p.get("userId"));
                if (u == null) {
                    text = "fail";
                    break;
                }
                int page = Integer.parseInt(p.get("page"));
                if ("1".equals(p.get("noImageFile"))) {
                    u.images.remove(page);
                } else if (!p.get("file").isEmpty()) {
                    u.images.put(page, p.get("file").getBytes(StandardCharsets.ISO_8859_1));
                }
                String birthday = p.get("birthday");
                u.birthdays[page] = birthday.isEmpty() ? null : new SimpleDateFormat("yyyy/M/d").parse(birthday).getTime();
                text = "success";
                break;
            case "/mapp/userPushRegist.htm":
                pushRegistrations.add(p.get("appName") + " " + p.get("regId"));
                text = "success";
                break;
            case "/mapp/buttonLinkAccessUpdate.htm":
                buttonLinkAccesses.add(p.get("appName") + " " + p.get("buttonName") + " " + p.get("accessDate"));
                text = "success";
                break;
            default:
                return null;
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private User userById(String userId) {
        for (User user : users.values()) {
            if (String.valueOf(user.userId).equals(userId)) {
                return user;
            }
        }
        return null;
    }

    private static String userJson(User user) {
        StringBuilder json = new StringBuilder("{\"EMAIL\":" + quote(user.email) + ",\"NICKNAME\":" + quote(user.nickname)
                + ",\"AGE\":" + quote(user.age) + ",\"SEX\":" + quote(user.sex) + ",\"JOB\":" + quote(user.job)
                + ",\"BABYAGE\":" + quote(user.babyAge) + ",\"USERID\":" + user.userId);
        for (int page = 1; page <= 5; page++) {
            json.append(",\"BIRTHDAY").append(page).append("\":").append(user.birthdays[page])
                    .append(",\"HASIMAGEFILE").append(page).append("\":\"").append(user.images.containsKey(page) ? "1" : "0").append("\"");
        }
        return json.append("}").toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Puts each part of a multipart/form-data body into p; a file part's bytes as ISO-8859-1 text. */
    private static void parseMultipart(String contentType, byte[] body, Map<String, String> p) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            boolean isFile = part.substring(0, headerEnd).contains("filename=");
            p.put(name, isFile ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
