package unnamed;

public class DeviceInfo implements Frame {
	private byte[] data = null;
	private int length;
	private String versionText;
	private int major = 3;
	private int minor = 0;
	private int patch = 0;

	private String name;

	/**
	 * Every parse step is bounded by limit, the smaller of the reported length and the array size.
	 */
	public DeviceInfo(byte[] data, int length) {
		this.data = data;
		this.length = length;

		int limit = Math.min(length, this.data.length);

		int len = 0;
		// The version text starts at 0x1a, holds at most 12 bytes and ends at the first NUL.
		for (; len < 12 && 26 + len < limit && this.data[26 + len] != 0; len++)
			;

		versionText = len > 0 ? new String(this.data, 0x1a, len) : "";
		// remove Ver
		String versionTextLU = versionText.toLowerCase();

		// Drops the first four characters, so "Ver 4.1.2" becomes "4.1.2".
		if (versionTextLU.indexOf("ver ") != -1)
			versionTextLU = versionTextLU.substring("ver ".length());

		String[] verText = versionTextLU.trim().split("\\.");
		// If parsing fails, the parts read so far stay set. For example, "4.x" keeps major 4 with
		// minor 0.
		try {
			if (verText.length > 0) {
				this.major = Integer.parseInt(verText[0]);
				if (verText.length > 1) {
					this.minor = Integer.parseInt(verText[1]);
					if (verText.length > 2) {
						this.patch = Integer.parseInt(verText[2]);

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The length byte sits at 42 and the name starts at 43. The length is clamped to the bytes
		// available, and a negative byte gives 0.
		int nameLen = limit > 42 ? Math.max(0, Math.min(this.data[42], limit - 43)) : 0;
		name = nameLen > 0 ? new String(this.data, 43, nameLen) : "";
		// Writes the shared static port, so the most recently parsed device decides it.
		FrameUtil.packetSize = this.major > 3 ? 8192 : 1250;
		// tag list: count byte, then entries of (tag, length, value)
		offset = 43 + nameLen;
		// Each tag entry is a tag byte, a length byte, then the value. A negative length stops the
		// scan.
		byte tags = offset < limit ? data[offset++] : 0;
		for (int i = 0; i < tags && offset + 1 < limit; i++) {
			int tagLen = data[offset + 1];
			if (tagLen < 0) {
				break;
			}
			boolean hasValue = offset + 6 <= limit;

			switch (data[offset]) {
			case 0x02:
				if (!hasValue)
					break;
				// Big-endian: the value bytes 00 00 01 00 give 256.
				partitionOffset = data[offset + 2 + 0] << 24;
				partitionOffset |= (data[offset + 2 + 1] & 0xff) << 16;
				partitionOffset |= (data[offset + 2 + 2] & 0xff) << 8;
				partitionOffset |= (data[offset + 2 + 3] & 0xff);
				break;
			case 0x03:
				fsiFlag = 1;
				break;
			case 0x04:
				if (!hasValue)
					break;
				streamChunkCount = data[offset + 2 + 0] << 24;
				streamChunkCount |= (data[offset + 2 + 1] & 0xff) << 16;
				streamChunkCount |= (data[offset + 2 + 2] & 0xff) << 8;
				streamChunkCount |= (data[offset + 2 + 3] & 0xff);
				break;
			case 0x05:
				logoSupported = true;
				break;
			}

			offset += 2 + tagLen;
		}

	}

	private int offset;

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void setDirty(boolean dirty) {

	}

	public boolean isValid() {
		if (!FrameUtil.isValidFrame(this)) {
			return false;
		}

		if (length < 42) {
			return false;
		}
		return true;
	}

	public String getDeviceId() {
		// Bytes 14..17 in dotted form, for example 1.2.0.5.
		String id = String.valueOf(data[14] & 0xff);
		id += ".";
		id += String.valueOf(data[15] & 0xff);
		id += ".";
		id += String.valueOf(data[16] & 0xff);
		id += ".";
		id += String.valueOf(data[17] & 0xff);
		return id;
	}

	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	public String getMacAddress() {
		// 6 bytes of two hex digits plus 5 colons makes 17 characters.
		char[] mac = new char[17];
		int v;
		for (int i = 0; i < 6; i++) {
			v = data[18+i] & 0xff;
			mac[ i*3 ] = HEX_DIGITS[v >>> 4];
			mac[ i*3+1 ] = HEX_DIGITS[v & 0xf];
			if (i != 5)
			mac[ i*3+2] = ':';
		}
		return new String(mac);
	}
	
	public String getTypeCode() {
		return new String(data, 0x18, 2);
	}

	public String getVersionText() {
		return this.versionText;
	}

	public String getName() {
		return this.name;
	}

	public boolean isApMode() {
		return this.data[41] == 0;
	}

	public long getSerialNumber() {
		return ByteUtils.readInt(data, 0x25);
	}

	public boolean supportsExtended() {
		return this.major > 3;
	}

	private int partitionOffset;
	private int fsiFlag = 0;
	private int streamChunkCount = 0;
	private boolean logoSupported = false;

	public int getMajorVersion() {
		return this.major;
	}

	public long getPartitionOffset() {
		return this.partitionOffset;
	}

	public int getFsiFlag() {
		return this.fsiFlag;
	}

	public int getStreamChunkCount() {
		return this.streamChunkCount;
	}

	public boolean isLogoSupported() {
		return this.logoSupported;
	}

}
