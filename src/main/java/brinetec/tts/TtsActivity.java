/*
 * Invisible activity that answers two TTS engine intents: a voice-data check, which reports the
 * voice codes stored in preferences as available, and a sample-text request. It sets the result
 * and finishes inside onCreate; any other action finishes without setting a result.
 */
package brinetec.tts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

// This activity will not show any GUI, it will handle events only!
public class TtsActivity extends Activity
{
        private void sendSampleText()
        {
                Intent data = new Intent();
                data.putExtra("sampleText", getString(R.string.sampleText));

		// The sample-text protocol uses LANG_AVAILABLE as the result code.
		setResult(TextToSpeech.LANG_AVAILABLE, data);
        }

        private void sendVoiceCheckResult()
        {
                Intent data = new Intent();
		ArrayList<String> l = getAvailableVoices();

                // Tell Google TTS which voices you have installed
                data.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, l);
                // "eng" is always reported as unavailable; the check fails only when no voice code
                // is listed.
                data.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, new ArrayList<String>(Arrays.asList("eng")));

		int ret = l.isEmpty() ? TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL : TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;
		setResult(ret, data);
	}

        /**
         * Codes come from the "ISO3" preference, plus "ISO3partial" when partial voices are
         * enabled, both separated by spaces. For example, "deu" and "fra ita" give [deu, fra,
         * ita]; with no main code the partial codes are used alone, and with neither the list is
         * empty.
         */
        private ArrayList<String> getAvailableVoices()
        {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Add main language to the list of voices
		String s = prefs.getString("ISO3", null);

		// Add partial voices?
		boolean partialVoices = prefs.getBoolean(getString(R.string.partial_voices_key), false);
		
		if (partialVoices)
		{
			String partial = prefs.getString("ISO3partial", null);

			if (!TextUtils.isEmpty(partial))
				s = TextUtils.isEmpty(s) ? partial : s + " " + partial;
		}
		
		Log.v("ITTS_TtsActivity", String.format("ISO3 = %s", s));
        	return TextUtils.isEmpty(s) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s.split(" ")));
        }

	// Activity created
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        	super.onCreate(savedInstanceState);

		String action = getIntent().getAction();

                if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(action))
			sendVoiceCheckResult();
			
                else if (TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT.equals(action))
			sendSampleText();

    		finish();
	}
}
