package unnamed;

public class LoginPacket implements Frame {
	private byte[] buffer = null;

	/**
	 * The frame is 48 bytes long, so the username must be at most 16 bytes to fit slot 16..31 and
	 * the password at most 16 bytes to fit 32..47.
	 */
	public LoginPacket(String username, String password) {
		buffer = new byte[48];
		FrameUtil.writeLogin(this, username, password);
		FrameUtil.setCommand(this, 0x11);
	}

	@Override
	public byte[] getData() {
		return buffer;
	}

	@Override
	public int getLength() {
		return buffer.length;
	}

	@Override
	public synchronized void setDirty(boolean dirty) {
		
	}

}
