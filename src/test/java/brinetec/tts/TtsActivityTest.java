/*
 * Robolectric tests of TtsActivity's replies to the sample-text request and the voice-data check.
 * start runs only create, which is where the activity sets its result. available reads the
 * EXTRA_AVAILABLE_VOICES list from that result intent.
 */
package brinetec.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TtsActivityTest
{
	private static Activity start(String action)
	{
		return Robolectric.buildActivity(TtsActivity.class, new Intent(action)).create().get();
	}

	private static List<String> available(Activity a)
	{
		return shadowOf(a).getResultIntent().getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
	}

	@Test
	public void sampleText()
	{
		Activity a = start(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
		assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(a).getResultCode());
		assertEquals(a.getString(R.string.sampleText), shadowOf(a).getResultIntent().getStringExtra("sampleText"));
	}

	@Test
	public void voiceCheckPassesWithRecordedVoices()
	{
		Application app = RuntimeEnvironment.getApplication();
		// ISO3 holds full language-country-name voices; ISO3partial holds the bare languages and
		// language-country pairs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ISO3", "deu-DEU-Hans eng-USA-Joey").putString("ISO3partial", "deu deu-DEU eng eng-USA").commit();

		Activity a = start(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(a).getResultCode());
		// The list keeps the stored order of ISO3.
		assertEquals(Arrays.asList("deu-DEU-Hans", "eng-USA-Joey"), available(a));

		// Partial voices only with that setting on
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.partial_voices_key), true).commit();
		a = start(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// Partial entries come after all full voices, in their stored order.
		assertEquals(Arrays.asList("deu-DEU-Hans", "eng-USA-Joey", "deu", "deu-DEU", "eng", "eng-USA"), available(a));
	}

	@Test
	public void voiceCheckFailsWithNoVoices()
	{
		Activity a = start(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, shadowOf(a).getResultCode());
		// Even on failure the extra is an empty list, not null.
		assertEquals(0, available(a).size());
	}
}
