package server;

import a8.hermes.Constants;
import a8.hermes.protocol.CreateMailboxResponse;
import a8.hermes.protocol.Message;
import a8.hermes.protocol.ReceiveMessagesRequest;
import a8.hermes.protocol.ReceiveMessagesResponse;
import a8.hermes.protocol.SendMessageRequest;
import a8.hermes.protocol.SendMessageResponse;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the real message server, for the tests and the README's example: it serves the
 * calls the client makes, on localhost, and keeps its mailboxes in memory, so a restarted server
 * has none.
 */
public class MailboxServer {

    /**
     * One mailbox: its private id and the messages sent to it, whose positions are the offsets.
     */
    private static class Mailbox {
        private final String privateMailboxId;
        private final List<Message> messages = new ArrayList<>();

        private Mailbox(String privateMailboxId) {
            this.privateMailboxId = privateMailboxId;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<>(); // by public id
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer httpServer;

    /**
     * Starts serving on the given port of localhost; 0 takes any free port.
     */
    public MailboxServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        httpServer.setExecutor(executor);
        httpServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (InterruptedException e) {
                // the server is stopping
            } finally {
                exchange.close();
            }
        });
        httpServer.start();
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException, InterruptedException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String privateMailboxId = query.get(Constants.ParmNames.privateMailboxId);
        String publicMailboxId = query.get(Constants.ParmNames.publicMailboxId);

        switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
            case "GET /api/createMailbox":
                privateMailboxId = UUID.randomUUID().toString();
                publicMailboxId = UUID.randomUUID().toString();
                // falls through: a new mailbox under the new ids
            case "GET /api/createLinkedMailbox":
                mailboxes.putIfAbsent(publicMailboxId, new Mailbox(privateMailboxId));
                reply(exchange, 200, new CreateMailboxResponse(privateMailboxId, publicMailboxId));
                return;
            case "POST /api/send":
                if (find(privateMailboxId, publicMailboxId) != null) {
                    send(publicMailboxId, readBody(exchange, SendMessageRequest.class));
                    reply(exchange, 200, new SendMessageResponse());
                    return;
                }
                break;
            case "POST /api/receive":
                Mailbox mailbox = find(privateMailboxId, publicMailboxId);
                if (mailbox != null) {
                    reply(exchange, 200, receive(mailbox, readBody(exchange, ReceiveMessagesRequest.class)));
                    return;
                }
                break;
        }
        reply(exchange, 404, null);
    }

    private Mailbox find(String privateMailboxId, String publicMailboxId) {
        Mailbox mailbox = publicMailboxId == null ? null : mailboxes.get(publicMailboxId);
        return mailbox != null && mailbox.privateMailboxId.equals(privateMailboxId) ? mailbox : null;
    }

    private void send(String from, SendMessageRequest request) {
        for (String to : request.getTo()) {
            Mailbox mailbox = mailboxes.get(to);
            if (mailbox != null) {
                synchronized (mailbox) {
                    mailbox.messages.add(new Message(from, to, request.getHeaders(), request.getBody()));
                    mailbox.notifyAll();
                }
            }
        }
    }

    private ReceiveMessagesResponse receive(Mailbox mailbox, ReceiveMessagesRequest request) throws InterruptedException {
        int offset = request.getOffset() == null ? 0 : Integer.parseInt(request.getOffset());
        int maxMessages = request.getMaxMessages() == null ? Integer.MAX_VALUE : request.getMaxMessages();
        long deadline = System.currentTimeMillis() + (request.getTimeoutInMillis() == null ? 0 : request.getTimeoutInMillis());

        synchronized (mailbox) {
            long left;
            while (mailbox.messages.size() <= offset && (left = deadline - System.currentTimeMillis()) > 0)
                mailbox.wait(left);

            int size = mailbox.messages.size();
            List<Message> messages = new ArrayList<>(mailbox.messages.subList(Math.min(offset, size),
                    (int) Math.min(size, (long) offset + maxMessages)));
            return new ReceiveMessagesResponse(messages, String.valueOf(offset + messages.size()));
        }
    }

    private <T> T readBody(HttpExchange exchange, Class<T> type) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), type);
    }

    private void reply(HttpExchange exchange, int code, Object body) throws IOException {
        // Each connection serves one call, so none is left pooled on the client when the server stops.
        exchange.getResponseHeaders().set("Connection", "close");
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], Constants.utf8));
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        MailboxServer server = new MailboxServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("MailboxServer listening on http://localhost:" + server.getPort() + "/");
    }
}
