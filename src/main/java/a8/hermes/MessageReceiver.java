/*
 * Callback the poll loop invokes once for each received message.
 */
package a8.hermes;

import a8.hermes.protocol.Message;

public interface MessageReceiver {
    void receiveFn(Message msg);
}
