package unnamed;

import java.util.Comparator;

/**
 * Because every compare returns 0, a stable sort keeps the input order.
 */
public final class RawComparator
		implements Comparator
{
	// treats all elements as equal
	@Override
	public int compare(Object first, Object second)
	{
		return 0;
	}
}
