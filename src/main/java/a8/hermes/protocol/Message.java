/*
 * A received message as deserialized by Gson: sender, recipient, string headers and a free-form
 * JSON body.
 */
package a8.hermes.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

public class Message {
    private final String from;
    private final String to;
    private final Map<String, String> headers;
    private final JsonObject body;

    public Message(String from, String to, Map<String, String> headers, JsonObject body) {
        this.from = from;
        this.to = to;
        this.headers = headers;
        this.body = body;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public JsonObject getBody() {
        return body;
    }

    @Override
    public String toString() {
        // Serializes all four fields with a fresh Gson instance, so log lines show the whole
        // message as JSON, body included.
        return new Gson().toJson(this);
    }
}
