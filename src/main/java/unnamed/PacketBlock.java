/*
 * Builds a data frame with command 5: a 24-byte header followed by the buffer's remaining bytes.
 * The LBA, sector count, header size, payload length, priority, current sequence and group go at
 * fixed big-endian offsets from byte 8. The sequence is static, so every new instance takes
 * whatever value incrementSequence has reached.
 */
package unnamed;

import java.nio.ByteBuffer;

public class PacketBlock implements Frame
{
	/**
	 * Shared by all instances; it only ever grows through incrementSequence.
	 */
	private static int sequence = 0;
	private byte[] data;

	public PacketBlock(ByteBuffer content, long lba, int sectorCount, int highPriority, int group)
	{
		int packetLength = content.remaining();
		this.data = new byte[packetLength + 24];
		// Only the low 32 bits of the LBA fit here.
		ByteUtils.writeIntBE(lba, this.data, 8);
		ByteUtils.writeShortBE(sectorCount, this.data, 12);
		ByteUtils.writeShortBE(24, this.data, 14);
		// Only the low 16 bits of the length fit here, while the copy below still takes every
		// remaining byte.
		ByteUtils.writeShortBE(packetLength, this.data, 16);
		ByteUtils.writeShortBE(highPriority, this.data, 18);
		ByteUtils.writeShortBE(sequence, this.data, 20);
		ByteUtils.writeShortBE(group, this.data, 22);
		// Reads straight from the buffer's backing array at its current position, so the buffer
		// must be array-backed. Its position is not advanced.
		System.arraycopy(content.array(), content.position(), this.data, 24, packetLength);
		FrameUtil.initHeaderAck(this);
		FrameUtil.setCommand(this, 5);
	}

	@Override
	public byte[] getData()
	{
		return this.data;
	}

	@Override
	public int getLength()
	{
		return this.data.length;
	}

	@Override
	public void setDirty(boolean dirty)
	{
	}

	public static void incrementSequence()
	{
		sequence += 1;
	}

	public static int getSequence()
	{
		return sequence;
	}
}
