package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

public class FrameUtil {
	private static String username = "admin";
	private static String password = "admin";
	/**
	 * The largest datagram in bytes; DeviceInfo overwrites this from the device's major version.
	 */
	public static int packetSize = 1250;

	
	/**
	 * Header layout: the magic occupies bytes 0..5, the flag is byte 6 and the command is byte 7.
	 */
	static boolean isValidFrame(Frame frame) {
		if (frame.getData() == null || frame.getData().length < 8)
			return false;
		
		if (!hasMagic(frame))
			return false;

		if (getCommand(frame) == -1)
			return false;

		if (getFlag(frame) == -1)
			return false;
		
		return true;
	}

	static boolean hasMagic(Frame frame) {
		if (frame.getData() == null || frame.getData().length < "FC1307".length())
			return false;

		return "FC1307".equals(new String(frame.getData(), 0, "FC1307".length()));
	}
	
	public static int getCommand(Frame frame) {
		if (frame.getData() == null || frame.getData().length < 8)
			return -1;
		
		// The byte is returned signed, so commands above 0x7F come back negative.
		return frame.getData()[7];
	}

	public static int readCommand(DatagramPacket packet) {
		if (packet.getData() == null || packet.getLength() < 8)
			return -1;
		
		return packet.getData()[7];
	}
	
	static void setCommand(Frame frame, int command) {
		if (frame.getData() == null || frame.getData().length < 8) 
			return;
		
		frame.getData()[7] = (byte) command;
	}

	static int getFlag(Frame frame) {
		if (frame.getData() == null || frame.getData().length < 7)
			return -1;
		
		return frame.getData()[6];
	}

	static void initHeader(Frame frame) {
		writeMagic(frame);
		frame.getData()[6] = 1;
	}

	static void initHeaderAck(Frame frame) {
		writeMagic(frame);
		frame.getData()[6] = 0x1;
	}
	
	/**
	 * The username length goes in byte 14 and the password length in byte 15. The username is
	 * copied to 16 and the password to 32.
	 */
	static void writeLogin(Frame frame, String username, String password) {
		writeMagic(frame);
		frame.getData()[6] = 0x1;
		frame.getData()[14] = (byte)username.length();
		System.arraycopy(username.getBytes(), 0, frame.getData(), 16, username.length());
		frame.getData()[15] = (byte)password.length();
		System.arraycopy(password.getBytes(), 0, frame.getData(), 32, password.length());
	}
	
	
	private static void writeMagic(Frame frame) {
		// Does nothing when the buffer is null or shorter than the magic.
		if (frame.getData() == null || frame.getData().length < "FC1307".length())
			return;
		
		System.arraycopy("FC1307".getBytes(), 0, frame.getData(), 0, "FC1307".length());
	}

	public static void setUsername(String username) throws IOException {
		// 16 characters matches each credential slot in the login frame.
		if (username.length() <= 16)
			FrameUtil.username = username;
		else 
			throw new IOException("Invalid length of username, length=" + username.length());
	}

	public static void setPassword(String password) throws IOException {
		if (password.length() <= 16)
			FrameUtil.password = password;
		else 
			throw new IOException("Invalid length of password, length=" + password.length());
	}

	

}
