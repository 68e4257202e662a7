package a8.hermes.protocol;

/**
 * The private id of a mailbox; two ids with the same value are equal.
 */
public class PrivateMailboxId {
    private final String value;

    public PrivateMailboxId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return value.equals(((PrivateMailboxId) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
