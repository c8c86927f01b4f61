package unnamed;

/**
 * Receives StatusPacket instances through a single handle call.
 */
public abstract interface Handler2
{
	public abstract void handle(StatusPacket packet);
}
