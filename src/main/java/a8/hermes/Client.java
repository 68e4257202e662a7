/*
 * Contract for a client tied to one server and one mailbox: it sends messages and is started and
 * stopped around receiving them.
 */
package a8.hermes;

import a8.hermes.protocol.PubPrivPair;
import a8.hermes.protocol.SendMessageRequest;
import a8.hermes.protocol.SendMessageResponse;

import java.io.IOException;
import java.net.URI;

public interface Client {
    URI getHermesServerUri();
    PubPrivPair getMailbox();
    SendMessageResponse send(SendMessageRequest sendMessageRequest) throws IOException, HttpException;
    void start();
    void stop();
}
