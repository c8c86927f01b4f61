/*
 * Keeps a fixed read-only flag and a validity flag that starts true. Subclasses call checkValid
 * before any use and checkWritable before a change.
 */
package unnamed;

public class ReadOnlyGuard
{
	private final boolean readOnly;
	private boolean valid;

	protected ReadOnlyGuard(boolean isReadOnly)
	{
		this.valid = true;
		this.readOnly = isReadOnly;
	}

	public final boolean isValid()
	{
		return this.valid;
	}

	protected final void checkValid()
			throws IllegalStateException
	{
		if(!isValid()) throw new IllegalStateException(this + " is not valid");
	}

	/**
	 * Validity is checked first, so an invalid read-only object throws IllegalStateException
	 * rather than ReadOnlyException.
	 */
	protected final void checkWritable()
			throws IllegalStateException, ReadOnlyException
	{
		checkValid();
		if(isReadOnly()) throw new ReadOnlyException();
	}

	public final boolean isReadOnly()
	{
		return this.readOnly;
	}
}
