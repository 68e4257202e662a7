/*
 * Gson target for the mailbox-creation reply; the JSON field names must match privateMailboxId and
 * publicMailboxId for the ids to be filled in.
 */
package a8.hermes.protocol;

public class CreateMailboxResponse {
    private final String privateMailboxId;
    private final String publicMailboxId;

    public CreateMailboxResponse(String privateMailboxId, String publicMailboxId) {
        this.privateMailboxId = privateMailboxId;
        this.publicMailboxId = publicMailboxId;
    }

    public String getPrivateMailboxId() {
        return privateMailboxId;
    }

    public String getPublicMailboxId() {
        return publicMailboxId;
    }
}
