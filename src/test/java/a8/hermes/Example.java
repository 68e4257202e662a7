package a8.hermes;

import a8.hermes.protocol.SendMessageRequest;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * The README's example: args[0] is the server's URI, each further argument the text of one message
 * that a second client sends to the first, which prints it.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        URI hermesServerUri = new URI(args[0]);
        CountDownLatch printed = new CountDownLatch(args.length - 1);

        LongPollClient receiver = new LongPollClient(hermesServerUri, msg -> {
            System.out.println("from " + msg.getFrom() + ", headers " + msg.getHeaders() + ", body " + msg.getBody());
            printed.countDown();
        }, 50, 1000, null);
        receiver.start();

        LongPollClient sender = new LongPollClient(hermesServerUri, msg -> { }, 50, 1000, null);
        String to = receiver.getMailbox().getPublicMailboxId().getValue();
        for (int i = 1; i < args.length; i++) {
            JsonObject body = new JsonObject();
            body.addProperty("text", args[i]);
            sender.send(new SendMessageRequest(Collections.singletonList(to), Collections.singletonMap("number", String.valueOf(i)), body));
        }

        printed.await();
        receiver.stop();
        sender.stop();
        System.exit(0);
    }
}
