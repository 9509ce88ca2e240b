/*
 * Limits a numeric text field to an inclusive integer range. The two-int constructor has no
 * context, so its rejections never toast. The string constructors parse their bounds, and the
 * five-argument one lowers the maximum to the available amount when that is smaller. filter
 * rebuilds the text as it would look after the edit and decides from that value.
 */
package com.gallero.kettlelend;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting text parses to an int within the bounds. Otherwise it
 * rejects the edit and, when made with a context, toasts the maximum for positive values.
 */
public class MinMaxFilter implements InputFilter
{
	/**
	 * mIntRequest and mIntAvailable stay 0 unless the five-argument constructor sets them.
	 */
	private int mIntMin,mIntMax,mIntRequest = 0,mIntAvailable = 0;
	Context con;
	CommonFunction cf;
    String  identifier;

	public MinMaxFilter(int minValue, int maxValue)
	{
		this.mIntMin = minValue;
		this.mIntMax = maxValue;
	}

	public MinMaxFilter(Context c, String titleArr, String min, String max)
	{
		con = c;
		identifier = titleArr;
		// A min or max that is not numeric makes parseInt throw, so construction fails.
		mIntMin = Integer.parseInt(min);
		mIntMax = Integer.parseInt(max);
		cf = new CommonFunction(con);
	}

    public MinMaxFilter(Context c, String titleArr, String min, String max, String available)
    {
        con = c;
		identifier = titleArr;
        mIntMin = Integer.parseInt(min);
        mIntMax = Integer.parseInt(max);

		mIntRequest = Integer.parseInt(max);
		mIntAvailable = Integer.parseInt(available);

		// For example, max "10" and available "4" give a range ending at 4, while available "12"
		// keeps 10.
		if(Integer.parseInt(available) < Integer.parseInt(max))
		{
			mIntMax = Integer.parseInt(available);
		}
		else
		{
			mIntMax = Integer.parseInt(max);
		}
        cf = new CommonFunction(con);
    }

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		try
		{
			// The edit is applied to the existing text at its position. Typing "5" after "1" tests 15.
			int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString());
			if (isInRange(mIntMin, mIntMax, input))
			{
                return null;
			}
			else
			{
				// Zero, negative values and filters built without a context reject without any
				// message.
				if(input > 0 && cf != null)
				{
					// Every toast branch shows the same text with mIntMax. identifier is consulted
					// only when min equals max, and any value other than "request" or "response"
					// then shows nothing.
					if(mIntMin == mIntMax)
					{
						if(identifier.equals("request"))
						{
							cf.show_toast("Quantity cannot be zero (or) greater than " + String.valueOf(mIntMax));
						}
                        else if(identifier.equals("response"))
						{
							if(mIntAvailable < mIntRequest)
							{
								cf.show_toast("Quantity cannot be zero (or) greater than " + String.valueOf(mIntMax));
							}
							else
							{
								cf.show_toast("Quantity cannot be zero (or) greater than " + String.valueOf(mIntMax));
							}
						}
					}
					else
					{
						if(mIntAvailable < mIntRequest)
						{
							cf.show_toast("Quantity cannot be zero (or) greater than " + String.valueOf(mIntMax));
						}
						else
						{
							cf.show_toast("Quantity cannot be zero (or) greater than " + String.valueOf(mIntMax));
						}
					}
				}
			}
		}
		catch (NumberFormatException nfe) { }
		// Reached for rejections and for text that cannot be parsed. Returning "" drops only
		// inserted characters: a deletion already replaces with "", so it goes through even when
		// the result is empty or out of range.
		return "";
	}

	private boolean isInRange(int minValue, int maxValue, int input)
	{
		// Both bounds are inclusive and may come in either order, so min 5 and max 1 accept 1 to
		// 5. When they are equal, only that one value passes.
		return maxValue > minValue ? input >= minValue && input <= maxValue: input >= maxValue && input <= minValue;
	}

}
