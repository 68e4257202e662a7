/*
 * Checked exception carrying the status code, reason phrase and request URI of a non-200 response;
 * the message joins all three, and building it calls uri.toString(), so uri must not be null.
 */
package a8.hermes;

import java.net.URI;

public class HttpException extends Exception {
    private final int code;
    private final String statusText;
    private final URI uri;

    public HttpException(int code, String statusText, URI uri) {
        super("Code: " + code + ", Status Text: " + statusText + ", URI: " + uri.toString());

        this.code = code;
        this.statusText = statusText;
        this.uri = uri;
    }

    public int getCode() {
        return code;
    }

    public String getStatusText() {
        return statusText;
    }

    public URI getUri() {
        return uri;
    }
}
