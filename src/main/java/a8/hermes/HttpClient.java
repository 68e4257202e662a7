/*
 * Static wrapper over one shared Apache HTTP client. GET and POST both go through execute, which
 * turns any status other than 200 into an HttpException and otherwise returns the response body as
 * a string.
 */
package a8.hermes;

import java.io.IOException;
import java.net.URI;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClient {

    /**
     * One pooled client for the whole process, allowing up to 100 connections in total and 100 to
     * a single host, so concurrent pollers and senders share it.
     */
    private final static CloseableHttpClient httpclient = HttpClients.custom().setMaxConnTotal(100).setMaxConnPerRoute(100).build();

    public static String get(URI uri) throws IOException, HttpException {
        return execute(new HttpGet(uri));
    }

    public static String post(URI uri, String json) throws IOException, HttpException {
        HttpPost post = new HttpPost(uri);
        // The string is sent as given with an application/json content type, so callers serialize
        // it first.
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(post);
    }

    private static String execute(HttpRequestBase request) throws IOException, HttpException {
        CloseableHttpResponse response = httpclient.execute(request);
        try {
            StatusLine statusLine = response.getStatusLine();

            if (statusLine.getStatusCode() != 200)
                throw new HttpException(statusLine.getStatusCode(), statusLine.getReasonPhrase(), request.getURI());

            return EntityUtils.toString(response.getEntity());

        } finally {
            // Closing in finally releases the connection whether the body was read or an
            // HttpException was thrown.
            response.close();
        }
    }
}
