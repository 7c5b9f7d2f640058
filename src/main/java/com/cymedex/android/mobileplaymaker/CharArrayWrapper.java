package com.cymedex.android.mobileplaymaker;

import java.util.Arrays;

/**
 * Wraps a char[] so it can be used as a map key: equality and hash code follow the contents.
 * The array may be null.
 */
public class CharArrayWrapper
{
	private final char[] data;

	public CharArrayWrapper(char[] data)
	{
		this.data = data;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof CharArrayWrapper))
		{
			return false;
		}
		return Arrays.equals(data, ((CharArrayWrapper) other).data);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(data);
	}
}
