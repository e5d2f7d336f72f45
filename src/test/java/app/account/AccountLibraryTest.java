/*
 * Tests AccountApi registration and login, and ChargeClient's charge check and verify, against a
 * local AccountServer reached over HTTP. Before each test the static ChargeClient.serverUrl is
 * pointed at a fresh server. After each test the URL is restored, WapPay's paid flag is cleared
 * and the server is stopped, so no test leaks state into the next. Replies are read as a
 * "code,message" string from AccountApi or a code array from checkCharge. The token() helper
 * registers the fixed mobile number and hands its session token to the login tests.
 */
package app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import api.ApiClient;
import standin.AccountServer;
import wappay.WapPay;

public class AccountLibraryTest {
    private static final String MOBILE = "13800000000";
    /**
     * Read when the instance is built, before startServer changes it, so stopServer can put back
     * whatever value the class held.
     */
    private final String shippedUrl = ChargeClient.serverUrl;
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer();
        ChargeClient.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        WapPay.setPaidForTest(false);
        ChargeClient.serverUrl = shippedUrl;
        server.stop();
    }

    /**
     * Only the key differs between callers; an empty key drives the missing-parameter paths.
     */
    private static ChargeClient client(String key) {
        return new ChargeClient(key, "ch01", "0", "1.0", "op01", null);
    }

    private static String token() {
        String reply = AccountApi.register(MOBILE, "ch01", null, null, false);
        assertEquals(reply, 0, ApiClient.checkErrorCode(reply));
        // The reply must carry code 0 first, and the reply itself is the failure message; a reply
        // of "0,abc" yields the token "abc".
        return reply.substring(reply.indexOf(',') + 1);
    }

    @Test
    public void registerKeepsTheAccount() {
        // The first registration succeeds, so registering the same mobile again gets -2.
        token();
        assertEquals("-2,mobile already registered", AccountApi.register(MOBILE, "ch01", "", "1", false));
        assertEquals("-1,missing mobile or channel", AccountApi.register("13900000000", "", null, null, false));
    }

    @Test
    public void loginChecksAccountAndToken() {
        String token = token();
        assertEquals("0,welcome " + MOBILE, AccountApi.login(MOBILE, "device-1", token, "key01", false));
        // Appending "0" gives a token that cannot match the one just issued.
        assertEquals("-4,wrong session token", AccountApi.login(MOBILE, "device-1", token + "0", "key01", false));
        assertEquals("-3,unknown account", AccountApi.login("13900000000", "device-1", token, "key01", false));
    }

    @Test
    public void checkChargeFindsAChargeDue() {
        assertArrayEquals(new String[] {"1", "charge due"}, client("key01").checkCharge(false));
    }

    @Test
    public void verifyChargeIsRefusedWhileBillingIsUnpaid() {
        ChargeClient charge = client("key01");
        charge.checkCharge(false);
        assertEquals(-550, charge.verifyCharge(false));
        assertEquals("1", charge.checkCharge(false)[0]);   // still due: nothing was used
    }

    @Test
    public void alreadyPaidAfterAPaidCharge() {
        // Set before the client acts; stopServer clears it again.
        WapPay.setPaidForTest(true);
        ChargeClient charge = client("key02");
        assertEquals("1", charge.checkCharge(false)[0]);
        assertEquals(1, charge.verifyCharge(false));
        assertArrayEquals(new String[] {"2", "already paid"}, charge.checkCharge(false));
        assertEquals(2, charge.verifyCharge(false));
    }

    @Test
    public void missingParametersAndToken() throws Exception {
        ChargeClient noKey = client("");
        assertArrayEquals(new String[] {"-2", "Some Params is null"}, noKey.checkCharge(false));
        assertEquals(-554, noKey.verifyCharge(false));
        // useCharge's own guard: unreachable through verifyCharge, which answers -554 first
        Method useCharge = ChargeClient.class.getDeclaredMethod("useCharge", boolean.class);
        useCharge.setAccessible(true);
        assertEquals(-500, useCharge.invoke(noKey, false));
        token();
        assertEquals("-1,缺少必要信息，请检查。", AccountApi.login(MOBILE, "device-1", "", "key01", false));
        assertEquals("-1,缺少必要信息，请检查。", AccountApi.login(MOBILE, "device-1", null, "key01", false));
    }

    @Test
    public void badReplies() throws Exception {
        // The server has no handler on this path, so the HTTP 404 is reported as -5 with the
        // response code.
        ChargeClient.serverUrl = server.url() + "missing/";
        assertArrayEquals(new String[] {"-5", "responseCode==404"}, client("key01").checkCharge(false));

        // Port 0 lets the system choose a free loopback port.
        HttpServer truncated = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        truncated.createContext("/", exchange -> {   // code 1, then nothing of the charge that should follow
            // A length of exactly 4 bytes: the reply holds the code and ends, so reading the
            // charge fails, giving -6 and -555.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {0, 0, 0, 1});
            exchange.close();
        });
        truncated.start();
        ChargeClient.serverUrl = "http://" + truncated.getAddress().getHostString() + ":" + truncated.getAddress().getPort() + "/";
        ChargeClient charge = client("key01");
        try {
            assertEquals("-6", charge.checkCharge(false)[0]);
            assertEquals(-555, charge.verifyCharge(false));
        } finally {
            // Stopped in finally so the port is freed even if an assertion fails; afterwards the
            // same URL refuses connections, which checkCharge reports as -3.
            truncated.stop(0);
        }
        assertEquals("-3", charge.checkCharge(false)[0]);   // nothing listens any more
    }
}
