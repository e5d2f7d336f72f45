/*
 * Stand-in for the game's charge and sign-in server (ChargeClient.serverUrl, http://charge.example:8081/gs/),
 * on a free loopback port. It keeps what it was told:
 *  reg.do (m, c): registers mobile m and answers "0,<session token>"; refuses a missing field or a mobile
 *    already registered.
 *  login.do (u, c): "0,..." for a registered account u with its session token c; refuses anything else.
 *  chargecheck.do (k): for a key not yet paid, a new charge log: int 1, UTF msg, UTF charge code, UTF log id,
 *    int count; for a paid key: int 2, UTF msg, UTF log id.
 *  chargeuse.do (k, lid): int log number when lid is a log of key k (the key is then paid), else int -1.
 * Other paths answer 404.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AccountServer {
    public static final String CHARGE_CODE = "GS01";
    public static final int CHARGE_COUNT = 2;

    private final HttpServer http;
    private final Map<String, String> tokens = new HashMap<String, String>();   // mobile -> session token
    private final List<String> logs = new ArrayList<String>();                 // log number -> key
    private final Map<String, String> paid = new HashMap<String, String>();    // key -> log id used
    private final SecureRandom random = new SecureRandom();

    public AccountServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/gs/", this::handle);
        http.start();
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/gs/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status = 200;
        if (path.equals("/gs/reg.do")) {
            reply = register(form.get("m"), form.get("c")).getBytes("UTF-8");
        } else if (path.equals("/gs/login.do")) {
            reply = login(form.get("u"), form.get("c")).getBytes("UTF-8");
        } else if (path.equals("/gs/chargecheck.do")) {
            reply = checkCharge(form.get("k"));
        } else if (path.equals("/gs/chargeuse.do")) {
            reply = useCharge(form.get("k"), form.get("lid"));
        } else {
            status = 404;
            reply = "not found".getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private String register(String mobile, String channel) {
        if (isEmpty(mobile) || isEmpty(channel)) {
            return "-1,missing mobile or channel";
        }
        if (tokens.containsKey(mobile)) {
            return "-2,mobile already registered";
        }
        String token = Long.toHexString(random.nextLong());
        tokens.put(mobile, token);
        return "0," + token;
    }

    private String login(String account, String token) {
        if (!tokens.containsKey(account)) {
            return "-3,unknown account";
        }
        return tokens.get(account).equals(token) ? "0,welcome " + account : "-4,wrong session token";
    }

    private byte[] checkCharge(String key) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (isEmpty(key)) {
            out.writeInt(-1);
            out.writeUTF("missing key");
        } else if (paid.containsKey(key)) {
            out.writeInt(2);
            out.writeUTF("already paid");
            out.writeUTF(paid.get(key));
        } else {
            logs.add(key);
            out.writeInt(1);
            out.writeUTF("charge due");
            out.writeUTF(CHARGE_CODE);
            out.writeUTF(Integer.toString(logs.size() - 1));
            out.writeInt(CHARGE_COUNT);
        }
        return bytes.toByteArray();
    }

    private byte[] useCharge(String key, String logId) throws IOException {
        int log = -1;
        try {
            log = Integer.parseInt(logId);
        } catch (NumberFormatException ex) {
            // stays -1
        }
        if (log < 0 || log >= logs.size() || !logs.get(log).equals(key)) {
            log = -1;
        } else if (!paid.containsKey(key)) {
            paid.put(key, logId);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(log);
        return bytes.toByteArray();
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0;) {
            body.write(chunk, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
