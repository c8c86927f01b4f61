package unnamed;

public class DiscoveryPacket implements Frame {
	private byte[] data = null;

	public DiscoveryPacket() {
		// Only the three ASCII bytes "WSD", with no magic header, so isValidFrame rejects it.
		this.data = "WSD".getBytes();
	}

	@Override
	public final byte[] getData() {
		return data;
	}

	@Override
	public int getLength() {
		return this.data.length;
	}


	@Override
	public void setDirty(boolean dirty) {
	
	}
}
