/*
 * Immutable pairing of a public and a private mailbox id, with value equality, so two pairs
 * holding equal ids compare and hash alike.
 */
package a8.hermes.protocol;

public class PubPrivPair {
    private final PublicMailboxId publicMailboxId;
    private final PrivateMailboxId privateMailboxId;

    public PubPrivPair(PublicMailboxId publicMailboxId, PrivateMailboxId privateMailboxId) {
        this.publicMailboxId = publicMailboxId;
        this.privateMailboxId = privateMailboxId;
    }

    public PublicMailboxId getPublicMailboxId() {
        return publicMailboxId;
    }

    public PrivateMailboxId getPrivateMailboxId() {
        return privateMailboxId;
    }

    @Override
    public String toString() {
        // Renders a JSON-shaped string of the two raw id values, public first, for logging.
        return "{\"publicMailboxId\": \"" + publicMailboxId.getValue() + "\", \"privateMailboxId\": \"" + privateMailboxId.getValue() + "\"}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PubPrivPair that = (PubPrivPair) o;

        if (!publicMailboxId.equals(that.publicMailboxId)) return false;
        return privateMailboxId.equals(that.privateMailboxId);

    }

    @Override
    public int hashCode() {
        // Combines the two id hashes as 31 * hash(public) + hash(private), matching equals, which
        // compares both ids.
        int result = publicMailboxId.hashCode();
        result = 31 * result + privateMailboxId.hashCode();
        return result;
    }
}
