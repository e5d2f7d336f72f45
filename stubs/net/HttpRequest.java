/*
 * Stand-in for the handset SDK's HTTP helper (net.HttpRequest), which on a phone runs over
 * javax.microedition.io. Here a small java.net client: send posts the body and headers to the URL and
 * gives back the status and body; a connection failure throws. The proxy flag and proxy string are the
 * handset's gateway settings; on the JVM the request goes direct.
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpRequest {
    private final String url;
    private final String method;
    private final byte[] body;
    private final Hashtable headers;

    public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    public static HttpResponse send(HttpRequest request, boolean byProxy, String proxy) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(request.method);
            if (request.headers != null) {
                for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    conn.setRequestProperty(name, (String) request.headers.get(name));
                }
            }
            if (request.body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(request.body);
                out.close();
            }
            HttpResponse response = new HttpResponse();
            response.code = conn.getResponseCode();
            InputStream in = response.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            response.data = in == null ? null : readAll(in);
            return response;
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0;) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }
}
