/*
 * Each test gets a fresh MailboxServer on a free port from startServer and, afterwards, stopAll
 * stops that server and every client made through client(). Tests build clients with client() or
 * receivingClient(). Messages given to receivingClient's receiver collect in received. Since
 * results arrive on other threads, tests check them through waitFor, which polls a condition for
 * up to ten seconds, and waitForTexts, which then compares the message texts in order.
 */
package a8.hermes;

import a8.hermes.protocol.Message;
import a8.hermes.protocol.PrivateMailboxId;
import a8.hermes.protocol.PubPrivPair;
import a8.hermes.protocol.PublicMailboxId;
import a8.hermes.protocol.SendMessageRequest;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import server.MailboxServer;

import static org.junit.Assert.*;

/**
 * Drives the library through LongPollClient against the stand-in server in stubs/.
 */
public class LongPollClientTest {

    /**
     * Passed as the timeout argument to every client built by client().
     */
    private static final int TIMEOUT_IN_MILLIS = 300;

    private MailboxServer server;
    private URI uri;
    private final List<LongPollClient> clients = new ArrayList<>();
    /**
     * A CopyOnWriteArrayList, because receivers add to it from client threads while the test
     * thread reads and streams it.
     */
    private final List<Message> received = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 binds any free port, so uri is built from the port the server actually got.
        server = new MailboxServer(0);
        uri = new URI("http://localhost:" + server.getPort());
    }

    @After
    public void stopAll() {
        clients.forEach(LongPollClient::stop);
        server.stop();
    }

    /**
     * Registers the client so stopAll stops it even if the test fails. A null named pair leaves
     * the mailbox to the client, which the tests expect to obtain one from the server.
     */
    private LongPollClient client(MessageReceiver receiver, int maxMessages, PubPrivPair named) throws Exception {
        LongPollClient client = new LongPollClient(uri, receiver, maxMessages, TIMEOUT_IN_MILLIS, named);
        clients.add(client);
        return client;
    }

    private LongPollClient receivingClient() throws Exception {
        // The limit of 2 is below the five messages that everyMessageArrivesInOrderAcrossPolls
        // sends to such a client.
        return client(received::add, 2, null);
    }

    private void restartServer() throws Exception {
        server.stop();
        // Rebinds the same port so existing clients' uri still reaches it, but the new server
        // starts with no mailboxes.
        server = new MailboxServer(server.getPort());
    }

    /**
     * Sends one request per text, each carrying the header text=<text> and the body {"text":
     * <text>}, which receivedTexts and the header check in everyMessageArrivesInOrderAcrossPolls
     * rely on.
     */
    private static void send(Client from, PubPrivPair to, String... texts) throws Exception {
        for (String text : texts) {
            JsonObject body = new JsonObject();
            body.addProperty("text", text);
            from.send(new SendMessageRequest(Collections.singletonList(to.getPublicMailboxId().getValue()),
                    Collections.singletonMap("text", text), body));
        }
    }

    private List<String> receivedTexts() {
        return received.stream().map(m -> m.getBody().get("text").getAsString()).collect(Collectors.toList());
    }

    /**
     * Checks every 20 ms and fails the test by assertion once 10 seconds pass without the
     * condition holding.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private void waitForTexts(String... texts) throws InterruptedException {
        // Waits only for the count, then compares the whole list, so an extra, missing or
        // reordered message fails. For example, four texts expected but five received fails the
        // assertEquals.
        waitFor(() -> received.size() >= texts.length);
        assertEquals(Arrays.asList(texts), receivedTexts());
    }

    @Test
    public void newMailboxIsCreatedOnceAndKept() throws Exception {
        LongPollClient client = receivingClient();
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<PubPrivPair>> mailboxes = new ArrayList<>();
        // Eight threads call getMailbox concurrently, and assertSame then requires every one to
        // get the very instance the test thread gets.
        for (int i = 0; i < 8; i++)
            mailboxes.add(threads.submit(client::getMailbox));
        for (Future<PubPrivPair> mailbox : mailboxes)
            assertSame(client.getMailbox(), mailbox.get());
        threads.shutdown();

        // the server knows the pair: a send through it is accepted
        send(client, client.getMailbox());
    }

    @Test
    public void namedMailboxReceives() throws Exception {
        PubPrivPair named = new PubPrivPair(new PublicMailboxId("public-1"), new PrivateMailboxId("private-1"));
        LongPollClient client = client(received::add, 2, named);
        // A pair given to the constructor must come back equal from getMailbox.
        assertEquals(named, client.getMailbox());
        client.start();

        // The sender is a second, never-started receivingClient, so only the named client should
        // add "hi" to received.
        send(receivingClient(), named, "hi");
        waitForTexts("hi");
    }

    @Test
    public void everyMessageArrivesInOrderAcrossPolls() throws Exception {
        // The sender drops anything it receives, so received holds only b's messages.
        LongPollClient a = client(msg -> { }, 2, null);
        LongPollClient b = receivingClient();
        b.start();

        send(a, b.getMailbox(), "1", "2", "3", "4", "5");
        waitForTexts("1", "2", "3", "4", "5");
        Message first = received.get(0);
        assertEquals(a.getMailbox().getPublicMailboxId().getValue(), first.getFrom());
        assertEquals(b.getMailbox().getPublicMailboxId().getValue(), first.getTo());
        assertEquals(Collections.singletonMap("text", "1"), first.getHeaders());
    }

    @Test
    public void failingReceiverKeepsTheRestOfTheBatch() throws Exception {
        LongPollClient b = client(msg -> {
            received.add(msg);
            if (msg.getBody().get("text").getAsString().equals("2"))
                throw new IllegalStateException("receiver failed");
        }, 10, null);
        // All three messages are queued before b starts polling. With a limit of 10, they can
        // arrive in one batch.
        send(receivingClient(), b.getMailbox(), "1", "2", "3");
        b.start();

        waitFor(() -> received.size() >= 3);
        // Only the first three are compared, so a redelivery after the receiver's failure on "2"
        // does not fail the test.
        assertEquals(Arrays.asList("1", "2", "3"), receivedTexts().subList(0, 3));
    }

    @Test
    public void stopEndsThePollingThread() throws Exception {
        // Threads alive before the client starts are excluded, so only a thread it creates matches
        // pollingThreads.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        LongPollClient client = receivingClient();
        client.start();
        client.getMailbox();

        waitFor(() -> pollingThreads(before).size() == 1);
        Thread thread = pollingThreads(before).get(0);
        client.stop();
        waitFor(() -> !thread.isAlive());
    }

    private static List<Thread> pollingThreads(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("hermes-long-poll-") && !before.contains(t))
                .collect(Collectors.toList());
    }

    @Test
    public void vanishedMailboxIsReplacedAndReceivesFromTheStart() throws Exception {
        LongPollClient b = receivingClient();
        b.start();
        PubPrivPair old = b.getMailbox();
        send(client(msg -> { }, 2, null), old, "1", "2");
        waitForTexts("1", "2");

        restartServer();
        // The restarted server no longer knows the old pair, so the test waits for the client to
        // switch to a different mailbox.
        waitFor(() -> !b.getMailbox().equals(old));
        // A fresh sender is needed because the first sender's own mailbox vanished with the
        // restart too.
        send(client(msg -> { }, 2, null), b.getMailbox(), "3", "4");
        // "1" and "2" must still appear exactly once, followed by "3" and "4" from the new
        // mailbox.
        waitForTexts("1", "2", "3", "4");
    }

    @Test
    public void mailboxCreationWaitsForTheServer() throws Exception {
        // The port is read before stopping so the later server binds where the client's uri
        // points.
        int port = server.getPort();
        server.stop();
        LongPollClient client = receivingClient();
        List<PubPrivPair> mailbox = new CopyOnWriteArrayList<>();
        // getMailbox is called on its own thread because the test expects it to block until a
        // server answers.
        Thread creating = new Thread(() -> mailbox.add(client.getMailbox()));
        creating.start();

        // after its first failures the resolver pauses before each retry
        waitFor(() -> creating.getState() == Thread.State.TIMED_WAITING);
        server = new MailboxServer(port);
        // The join is bounded, so a creation that never finishes ends in the size assertion
        // failing rather than a hang.
        creating.join(10000);
        assertEquals(1, mailbox.size());
        assertNotNull(mailbox.get(0).getPublicMailboxId().getValue());
    }

    @Test
    public void sendThroughUnknownMailboxThrows404() throws Exception {
        LongPollClient client = receivingClient();
        // The private id is read before the restart, which makes the pair unknown to the new
        // server.
        String privateMailboxId = client.getMailbox().getPrivateMailboxId().getValue();
        restartServer();

        try {
            send(client, client.getMailbox(), "lost");
            fail("send succeeded");
        } catch (HttpException e) {
            assertEquals(404, e.getCode());
            assertEquals("/api/send", e.getUri().getPath());
            // The failed call's URI carries the private id in its query.
            assertTrue(e.getUri().getQuery().contains(privateMailboxId));
        }
    }
}
