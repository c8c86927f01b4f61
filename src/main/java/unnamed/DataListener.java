package unnamed;

/**
 * Callback for a heartbeat answer whose card id differs from the one the receiver knows.
 */
public interface DataListener {
    void onIdMismatch();
}
