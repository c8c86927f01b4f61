/*
 * Callback interface that hands a StatusBlock to the implementer through onConnection.
 */
package unnamed;

public interface ConnectionListener {
    void onConnection(StatusBlock statusData);
}
