/*
 * Shows a SeekBar under the standard preference row and keeps a float value in step with it.
 * onCreateView stacks the row and the bar vertically. onBindView sets the bar's range from max and
 * its position from value through the subclass's valueToProgress. User moves go back through
 * progressToValue, the change listener and persistFloat. The value field is filled from storage or
 * the default in onSetInitialValue, and the bar shows whatever it holds when bound.
 */
package android.preferencex;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

// Preference shown as a seek bar (maximum from android:max); the value is stored as a float
public abstract class SeekBarPreferenceBase extends Preference implements SeekBar.OnSeekBarChangeListener
{
	private final int max;
	private float value;

	public SeekBarPreferenceBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Read as a raw attribute in the android namespace, so it is 100 when absent. It becomes
		// the bar's highest progress, not the highest stored value.
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	// Progress of the seek bar to the stored value
	protected abstract float progressToValue(int v);

	// Stored value to progress of the seek bar
	protected abstract int valueToProgress(float v);

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LinearLayout l = new LinearLayout(getContext());
		l.setOrientation(LinearLayout.VERTICAL);
		l.addView(super.onCreateView(parent));

		SeekBar bar = new SeekBar(getContext());
		// The id is how onBindView finds the bar again in the view it is handed.
		bar.setId(android.R.id.progress);
		l.addView(bar);
		return l;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		SeekBar bar = (SeekBar) view.findViewById(android.R.id.progress);
		bar.setMax(max);
		bar.setProgress(valueToProgress(value));
		// Calls to setProgress from code report fromUser false, which onProgressChanged ignores,
		// so binding never writes the value back.
		bar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		float v = progressToValue(progress);

		// Only the user's moves are stored
		if (fromUser && callChangeListener(v))
		{
			value = v;
			persistFloat(v);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// The default is given as text, such as "100", and parsed here; a missing default gives
		// getString null, which parseFloat rejects with an exception.
		return Float.parseFloat(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// When restoring, the current field is the fallback if nothing is stored; otherwise the
		// parsed default is used and written out once below.
		value = restorePersistedValue ? getPersistedFloat(value) : (Float) defaultValue;

		if (!restorePersistedValue)
			persistFloat(value);
	}
}
