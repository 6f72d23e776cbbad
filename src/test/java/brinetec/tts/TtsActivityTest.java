package brinetec.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TtsActivityTest
{
	@Test
	public void sampleText()
	{
		Activity a = Robolectric.buildActivity(TtsActivity.class, new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT)).create().get();
		assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(a).getResultCode());
		assertEquals(a.getString(R.string.sampleText), shadowOf(a).getResultIntent().getStringExtra("sampleText"));
	}
}
