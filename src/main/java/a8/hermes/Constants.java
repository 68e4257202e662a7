/*
 * Shared string constants: the UTF-8 charset name and the query parameter names for mailbox ids.
 */
package a8.hermes;

public class Constants {
    public static final String utf8 = "UTF-8";

    public static class ParmNames {
        public static final String privateMailboxId = "privateMailboxId";
        public static final String publicMailboxId = "publicMailboxId";
    }
}
