package android.preferencex;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

// Seek bar value is the progress moved by a constant shift
public class SeekBarPreferenceDirect extends SeekBarPreferenceBase
{
	private int shift = 0;
	
	public SeekBarPreferenceDirect(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The shift comes from a string resource named by this attribute. With no attribute or an
		// empty string, shift stays 0.
		int valueId = attrs.getAttributeResourceValue("http://custom.com", "shift", 0);
		
		// If resource is set
		if (valueId != 0)
		{
			// Get correct string from resources.
			String integer = context.getResources().getString(valueId);

			if (!TextUtils.isEmpty(integer))
				shift = Integer.parseInt(integer);
		}
	}

	@Override
	protected float progressToValue(int v)
	{
		// Task specific conversion
		return v + shift;
	}

	@Override
	protected int valueToProgress(float v)
	{
		// Task specific conversion
		return Math.round(v) - shift;
	}
}
