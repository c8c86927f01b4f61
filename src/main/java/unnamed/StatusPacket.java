package unnamed;

/**
 * Wraps a received buffer as given. length is the number of bytes received, not the array size.
 */
public class StatusPacket implements Frame {
	private byte[] data = null;
	private int length;

	public StatusPacket(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	@Override
	public byte[] getData() {
		return data;
	}
	
	@Override
	public int getLength() {
		return length;
	}

	public boolean isValid() {
		if (!FrameUtil.isValidFrame(this)) {
			return false;
		}

		// A valid status frame has the magic header and at least 42 bytes.
		if (length < 42) {
			return false;
		}
		return true;
	}

	public int getCounter() {
		return ByteUtils.readShort(data, 12);
	}

	public int getSectorCount() {
		return ByteUtils.readShort(data, 14);
	}

	public int getSectorIndex() {
		return ByteUtils.readShort(data, 16);
	}
	
	public int getLba() {
		return ByteUtils.readIntBE(data, 18);
	}


	@Override
	public void setDirty(boolean dirty) {
		
	}

}
