/*
 * Stand-in for the handset SDK's HTTP reply (net.HttpResponse): the status and the body that
 * HttpRequest.send read back.
 */
package net;

public class HttpResponse {
    int code;
    byte[] data;

    public int getResponseCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}
