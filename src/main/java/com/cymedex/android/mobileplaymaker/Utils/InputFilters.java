package com.cymedex.android.mobileplaymaker.Utils;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilters
{
	// Allow letters and digits only; any other character is dropped from the input.
	public static final InputFilter ALPHA_NUMERIC_FILTER = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			StringBuilder kept = null;
			for (int i = start; i < end; i++)
			{
				char ch = source.charAt(i);
				if (Character.isLetterOrDigit(ch))
				{
					if (kept != null)
					{
						kept.append(ch);
					}
				}
				else if (kept == null)
				{
					kept = new StringBuilder(end - start);
					kept.append(source, start, i);
				}
			}
			// null keeps the input unchanged
			return kept == null ? null : kept.toString();
		}
	};
}
