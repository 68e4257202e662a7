/*
 * Receives messages for one mailbox by POSTing receive requests in a loop on a single background
 * thread and passing each message to a MessageReceiver; send posts outgoing requests on the
 * caller's thread. getMailbox resolves the mailbox lazily under the object lock and caches it, and
 * both the send and receive URIs embed its ids. start launches the poller at most once, stop sets
 * a flag checked between polls, and a 404 resets the cache so a new mailbox gets created.
 */
package a8.hermes;

import a8.hermes.protocol.Message;
import a8.hermes.protocol.PubPrivPair;
import a8.hermes.protocol.ReceiveMessagesRequest;
import a8.hermes.protocol.ReceiveMessagesResponse;
import a8.hermes.protocol.SendMessageRequest;
import a8.hermes.protocol.SendMessageResponse;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongPollClient implements Client {

    private final static Logger logger = LoggerFactory.getLogger(LongPollClient.class);

    private final URI hermesServerUri;
    private final MessageReceiver messageReceiver;
    private final int maxMessages;
    private final int timeoutInMillis;
    private final PubPrivPair namedPubPrivPair;

    /**
     * Volatile so a reset made by the polling thread after a 404 is seen by getMailbox callers on
     * other threads.
     */
    private volatile boolean isMailboxSet = false;
    private PubPrivPair mailbox = null;
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    private volatile boolean isStopped = false;
    private final Gson gson = new Gson();

    public LongPollClient(URI hermesServerUri, MessageReceiver messageReceiver) throws URISyntaxException {
        this(hermesServerUri, messageReceiver, null);
    }

    public LongPollClient(URI hermesServerUri, MessageReceiver messageReceiver, PubPrivPair namedPubPrivPair) throws URISyntaxException {
        // Defaults to at most 50 messages per poll and a timeoutInMillis of 30000 in each receive
        // request.
        this(hermesServerUri, messageReceiver, 50, 30000, namedPubPrivPair);
    }

    public LongPollClient(URI hermesServerUri, MessageReceiver messageReceiver, int maxMessages,
                          int timeoutInMillis, PubPrivPair namedPubPrivPair) throws URISyntaxException {
        this.hermesServerUri = hermesServerUri.toString().endsWith("/") ? hermesServerUri : new URI(hermesServerUri.toString() + "/");
        this.messageReceiver = messageReceiver;
        this.maxMessages = maxMessages;
        this.timeoutInMillis = timeoutInMillis;
        this.namedPubPrivPair = namedPubPrivPair;
    }

    @Override
    public URI getHermesServerUri() {
        return hermesServerUri;
    }

    @Override
    public PubPrivPair getMailbox() {
        synchronized (this) // threads attempting to get mailbox at same time will have to wait ...
        {
            // The first caller, or the first after a 404 reset, creates the mailbox while the
            // others wait on the lock. MailboxResolver.create keeps retrying, so this call can
            // block for a long time.
            if (!isMailboxSet) {
                mailbox = MailboxResolver.create(hermesServerUri, namedPubPrivPair);
                isMailboxSet = true;
            }
        }

        return mailbox;
    }

    @Override
    public SendMessageResponse send(SendMessageRequest sendMessageRequest) throws IOException, HttpException {
        String responseJson = HttpClient.post(getSendMessageUri(), gson.toJson(sendMessageRequest));
        return gson.fromJson(responseJson, SendMessageResponse.class);
    }

    @Override
    public void start() {
        // Only the first call launches a thread. Later calls, including calls after stop, do
        // nothing, so a stopped client cannot be restarted.
        if (isStarted.compareAndSet(false, true)) // avoid reentry ...
        {
            new Thread() {
                {
                    setName("hermes-long-poll-" + getId());
                }

                @Override
                public void run() {
                    try {
                        logger.info("Thread started");
                        runLongPoll();
                    } catch (Exception e) {
                        logger.error("Unhandled exception in thread", e);
                    } finally {
                        logger.info("Thread stopped");
                    }
                }
            }.start();
        }
    }

    @Override
    public void stop() {
        // Takes effect only when the loop next checks the flag, after the in-flight receive
        // request returns or fails.
        isStopped = true;
    }

    private URI getSendMessageUri() {
        PubPrivPair mailbox = getMailbox();
        String privateMailboxId = URIUtils.encodeURIComponent(mailbox.getPrivateMailboxId().getValue());
        String publicMailboxId = URIUtils.encodeURIComponent(mailbox.getPublicMailboxId().getValue());

        return hermesServerUri.resolve("api/send?" +
                Constants.ParmNames.privateMailboxId + "=" + privateMailboxId + "&" +
                Constants.ParmNames.publicMailboxId + "=" + publicMailboxId);
    }

    private URI getReceiveMessageUri() {
        PubPrivPair mailbox = getMailbox();
        String privateMailboxId = URIUtils.encodeURIComponent(mailbox.getPrivateMailboxId().getValue());
        String publicMailboxId = URIUtils.encodeURIComponent(mailbox.getPublicMailboxId().getValue());

        return hermesServerUri.resolve("api/receive?" +
                Constants.ParmNames.privateMailboxId + "=" + privateMailboxId + "&" +
                Constants.ParmNames.publicMailboxId + "=" + publicMailboxId);
    }


    /**
     * Starts with a null offset and moves it to the response's nextOffset only after the whole
     * batch has been handed out, so a failed request is retried from the same offset.
     */
    private void runLongPoll() {
        String offset = null;
        // Computed once and reused, because it embeds the mailbox ids; it is rebuilt only after a
        // 404.
        URI receiveMessageUri = getReceiveMessageUri();

        while (!isStopped) {
            try {
                ReceiveMessagesRequest receiveMessagesRequest = new ReceiveMessagesRequest(offset, maxMessages, timeoutInMillis);
                String responseJson = HttpClient.post(receiveMessageUri, gson.toJson(receiveMessagesRequest));
                ReceiveMessagesResponse receiveMessagesResponse = gson.fromJson(responseJson, ReceiveMessagesResponse.class);

                for (Message msg : receiveMessagesResponse.getMessages()) {
                    try {
                        // A receiver failure is logged and skipped, so one bad message neither
                        // ends the loop nor stops the offset from advancing.
                        messageReceiver.receiveFn(msg);
                    } catch (Exception e) {
                        logger.warn("Error processing msg " + msg.toString(), e);
                    }
                }

                offset = receiveMessagesResponse.getNextOffset();
            } catch (HttpException e) {
                // A 404 means the mailbox no longer exists; clearing the flag makes getMailbox
                // create a new one, and the offset starts over with it.
                if (e.getCode() == 404) // mailbox vanished ...
                {
                    isMailboxSet = false; // note we never set mailbox = null -- threads blocked waiting will get this on next call
                    offset = null;
                    // Rebuilding the URI blocks the poller until the replacement mailbox exists,
                    // because getMailbox retries creation without limit.
                    receiveMessageUri = getReceiveMessageUri();
                } else {
                    logger.warn("Error retrieving messages", e);
                }
            } catch (Exception e) {
                // Non-404 HTTP errors and other failures, such as JSON parse errors, are logged,
                // and the same request is retried at once with no delay.
                logger.warn("Error retrieving messages", e);
            }
        }
    }
}
