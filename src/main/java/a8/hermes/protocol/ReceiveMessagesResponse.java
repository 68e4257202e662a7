/*
 * Parsed reply to a receive poll: the batch of messages and the offset the next poll sends to
 * continue after them.
 */
package a8.hermes.protocol;

import java.util.List;

public class ReceiveMessagesResponse {
    private final List<Message> messages;
    private final String nextOffset;

    public ReceiveMessagesResponse(List<Message> messages, String nextOffset) {
        this.messages = messages;
        this.nextOffset = nextOffset;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public String getNextOffset() {
        return nextOffset;
    }
}
