/*
 * Robolectric tests of the settings screen built by TtsPreferenceFragment: the per-language voice
 * lists and the speech-rate seek bar. The voice lists are derived from the stored BCP47 list and
 * per-voice entries. open runs TtsPreferenceActivity through setup and fetches the fragment it
 * placed in android.R.id.content.
 */
package brinetec.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preferencex.SeekBarPreferenceDirect;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private static PreferenceFragment open()
	{
		Activity a = Robolectric.buildActivity(TtsPreferenceActivity.class).setup().get();
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void voiceListPerLanguageWithSeveralVoices()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Per-voice entries use the same tab-separated form the install writes: installed folder,
		// source folder, gender.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("BCP47", "en-US-x-lvariant-Joey en-US-Sally de-DE-x-lvariant-Hans fr-FR-Anne fr-FR-Marie")
			.putString("en-US-x-lvariant-Joey", "/v/Joey\t/s/Joey\tmale")
			.putString("en-US-Sally", "/v/Sally\t/s/Sally\tfemale")
			.putString("de-DE-x-lvariant-Hans", "/v/Hans\t/s/Hans\tmale")
			.commit();

		// The French voices have no stored settings, so French gets no list
		PreferenceFragment f = open();
		PreferenceCategory languages = (PreferenceCategory) f.findPreference(app.getString(R.string.pref_language_key));
		// Only en and en-US appear. German, with Hans alone, gets neither de nor de-DE.
		assertEquals(2, languages.getPreferenceCount());

		ListPreference en = (ListPreference) languages.getPreference(0);
		assertEquals("en", en.getKey());
		assertEquals("en-US", languages.getPreference(1).getKey());
		// Each entry is the voice name with its gender in brackets, taken from the tab-separated
		// value, in BCP47 order.
		assertEquals(Arrays.asList("Joey (male)", "Sally (female)"), Arrays.asList(en.getEntries()));

		// A choice updates the summary
		assertTrue(en.getOnPreferenceChangeListener().onPreferenceChange(en, "en-US-Sally"));
		assertEquals("Sally (female)", en.getSummary().toString());
	}

	@Test
	public void rateSeekBarStoresShiftedFloat()
	{
		Application app = RuntimeEnvironment.getApplication();
		SeekBarPreferenceDirect rate = (SeekBarPreferenceDirect) open().findPreference(app.getString(R.string.rate_key));
		// getView builds the row through onCreateView and binds it through onBindView, so the bar
		// already shows the stored rate.
		SeekBar bar = (SeekBar) rate.getView(null, null).findViewById(android.R.id.progress);

		// Default 100 with a shift of 50
		assertEquals(150, bar.getMax());
		assertEquals(50, bar.getProgress());

		// fromUser must be true or nothing is persisted; progress 20 plus the shift of 50 is
		// stored as 70.
		rate.onProgressChanged(bar, 20, true);
		// A delta of 0 demands the exact float.
		assertEquals(70f, PreferenceManager.getDefaultSharedPreferences(app).getFloat(app.getString(R.string.rate_key), 0), 0);
	}
}
