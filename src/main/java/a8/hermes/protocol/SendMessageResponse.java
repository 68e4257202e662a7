package a8.hermes.protocol;

/**
 * JSON reply from a send call; it carries no fields the client reads.
 */
public class SendMessageResponse {
}
