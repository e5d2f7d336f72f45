/*
 * Example of the account and charge library (app.account): starts the stand-in server on a free
 * loopback port, points ChargeClient.serverUrl at it, registers, logs in, checks a charge and tries
 * to verify it (the billing stand-in answers unpaid, so the verification is refused), printing each result.
 * Run from a built tree: mvn -q compile && java -cp target/classes example.AccountExample
 */
package example;

import app.account.AccountApi;
import app.account.ChargeClient;
import standin.AccountServer;

public final class AccountExample {
    public static void main(String[] args) throws Exception {
        AccountServer server = new AccountServer();
        ChargeClient.serverUrl = server.url();
        try {
            String mobile = "13800000000";
            String registered = AccountApi.register(mobile, "ch01", null, null, false);
            System.out.println("register     -> " + registered);
            String token = registered.substring(registered.indexOf(',') + 1);
            System.out.println("login        -> " + AccountApi.login(mobile, "device-1", token, "key01", false));
            ChargeClient charge = new ChargeClient("key01", "ch01", "0", "1.0", "op01", null);
            String[] check = charge.checkCharge(false);
            System.out.println("checkCharge  -> " + check[0] + "," + check[1]);
            System.out.println("verifyCharge -> " + charge.verifyCharge(false));
        } finally {
            server.stop();
        }
    }
}
