/*
 * Declares four handlers, each taking its own kind of message block.
 */
package unnamed;

public interface ReceiveListener {
    void handleStatusPacket(FlagBlock messageObj);

    void handleFilePacket(GeometryBlock messageObj);

    void handleDataPacket(DisabledFlagBlock messageObj);

    void handleAckPacket(TrackBlock pktObj);
}
