/*
 * Fills the content area with a new TtsPreferenceFragment, replacing whatever was there, each time
 * the activity is created.
 */
package brinetec.tts;

import android.app.Activity;
import android.os.Bundle;

// Settings activity of the engine: hosts TtsPreferenceFragment
public class TtsPreferenceActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getFragmentManager().beginTransaction().replace(android.R.id.content, new TtsPreferenceFragment()).commit();
	}
}
