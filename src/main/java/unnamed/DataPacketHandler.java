/*
 * Callback that receives each StatusPacket through a single handle method.
 */
package unnamed;

public interface DataPacketHandler
{
	void handle(StatusPacket packet);
}
