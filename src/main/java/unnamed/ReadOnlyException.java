/*
 * Unchecked exception with the message "read-only", thrown on a write to something opened
 * read-only.
 */
package unnamed;

public final class ReadOnlyException
		extends RuntimeException
{
	public ReadOnlyException()
	{
		super("read-only");
	}
}
