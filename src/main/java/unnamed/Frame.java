package unnamed;

/**
 * A protocol frame backed by a byte array. For received data getLength may be smaller than the
 * array.
 */
public interface Frame {
	byte[] getData();
	int getLength();
	void setDirty(boolean dirty);
}
