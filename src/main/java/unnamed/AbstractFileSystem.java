/*
 * Base for a file system that keeps a fixed read-only flag and a closed flag. Subclasses call
 * checkClosed and checkReadOnly before each operation, so use after close and writes to a
 * read-only instance are refused.
 */
package unnamed;

import de.waldheinz.fs.FileSystem;

import java.io.IOException;

public abstract class AbstractFileSystem implements FileSystem
{
	private final boolean readOnly;
	private boolean closed;

	public AbstractFileSystem(boolean readOnly)
	{
		this.closed = false;
		this.readOnly = readOnly;
	}

	/**
	 * Flushes only when the instance is writable and not yet closed, so a second call does
	 * nothing. If flush throws, closed stays false and close can be called again.
	 */
	public void close()
			throws IOException
	{
		if(!isClosed())
		{
			if(!isReadOnly()) flush();
			this.closed = true;
		}
	}

	public final boolean isClosed()
	{
		return this.closed;
	}

	public final boolean isReadOnly()
	{
		return this.readOnly;
	}

	protected final void checkClosed()
			throws IllegalStateException
	{
		if(isClosed()) throw new IllegalStateException("file system was already closed");
	}

	protected final void checkReadOnly()
			throws ReadOnlyException
	{
		if(isReadOnly()) throw new ReadOnlyException();
	}
}
