/*
 * Body of each receive poll, serialized by Gson.
 */
package a8.hermes.protocol;

public class ReceiveMessagesRequest {
    /**
     * Null on the first poll and after a mailbox reset; Gson leaves null fields out of the JSON by
     * default.
     */
    private final String offset;
    private final Integer maxMessages;
    private final Integer timeoutInMillis;

    public ReceiveMessagesRequest(String offset, Integer maxMessages, Integer timeoutInMillis) {
        this.offset = offset;
        this.maxMessages = maxMessages;
        this.timeoutInMillis = timeoutInMillis;
    }

    public String getOffset() {
        return offset;
    }

    public Integer getMaxMessages() {
        return maxMessages;
    }

    public Integer getTimeoutInMillis() {
        return timeoutInMillis;
    }
}
