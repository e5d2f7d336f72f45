/*
 * Stand-in for the operator phone-billing SDK (wappay.WapPay). There is no operator to bill here, so
 * doCharge answers unpaid ("-1,...") unless a test has called setPaidForTest(true); nothing else sets it.
 */
package wappay;

public final class WapPay {
    private static boolean paid = false;

    private WapPay() {
    }

    /** For tests only: makes doCharge answer paid (true) or unpaid (false). */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /** The callers pass -1 as the last argument. */
    public static String doCharge(String channel, String version, String key, boolean byProxy,
                                  String chargeCode, String carrier, int option) {
        return paid ? "0,charged " + chargeCode : "-1,unpaid: no operator billing here";
    }
}
