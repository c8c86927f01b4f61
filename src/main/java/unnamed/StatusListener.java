/*
 * Callback interface that hands an UnknownBlock to the implementer through onStatus.
 */
package unnamed;

public interface StatusListener {
    void onStatus(UnknownBlock infoMessage);
}
