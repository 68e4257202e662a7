/*
 * Body of a send call, serialized by Gson: a list of recipient strings, string headers and a JSON
 * object body.
 */
package a8.hermes.protocol;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public class SendMessageRequest {
    /**
     * Unlike the single to field of Message, this holds several recipients.
     */
    private final List<String> to;
    private final Map<String, String> headers;
    private final JsonObject body;

    public SendMessageRequest(List<String> to, Map<String, String> headers, JsonObject body) {
        this.to = to;
        this.headers = headers;
        this.body = body;
    }

    public List<String> getTo() {
        return to;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public JsonObject getBody() {
        return body;
    }
}
