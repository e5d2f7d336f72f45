/*
 * Stand-in for the account SDK's request helper (api.ApiClient). request posts every field of the
 * table except "api.url" as a UTF-8 form to that URL and returns the reply text, a "code,message"
 * line; it answers "-3,..." when the request fails and "-5,..." when the status is not 200.
 * checkErrorCode reads the code before the first comma, -1 for null or unreadable text.
 */
package api;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import net.HttpRequest;
import net.HttpResponse;

public final class ApiClient {
    private ApiClient() {
    }

    public static String request(Hashtable params, boolean byProxy) {
        try {
            StringBuffer form = new StringBuffer();
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                if (!name.equals("api.url")) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                        .append('=').append(URLEncoder.encode((String) params.get(name), "UTF-8"));
                }
            }
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            HttpRequest post = new HttpRequest((String) params.get("api.url"), "POST",
                form.toString().getBytes("UTF-8"), headers);
            HttpResponse response = HttpRequest.send(post, byProxy, "");
            if (response.getResponseCode() != 200) {
                return "-5,responseCode==" + response.getResponseCode();
            }
            return new String(response.getData(), "UTF-8");
        } catch (Exception ex) {
            return "-3,request error:" + ex;
        }
    }

    public static int checkErrorCode(String reply) {
        if (reply == null) {
            return -1;
        }
        int comma = reply.indexOf(',');
        try {
            return Integer.parseInt((comma < 0 ? reply : reply.substring(0, comma)).trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
