/*
 * Robolectric tests of TtsService against voices put in place by ChooseDirectoryTest.install:
 * voice listing, language checks, loading, synthesis and the logcat setting. start keeps the
 * controller so the @After stop can destroy the service, leaving none running into the next test.
 * Callback stands in for the framework's SynthesisCallback and records the format, byte and chunk
 * counts and how synthesis ended. speak runs a request on the calling thread and returns when the
 * service does.
 */
package brinetec.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TtsService> controller;

	private TtsService start()
	{
		controller = Robolectric.buildService(TtsService.class).create();
		return controller.get();
	}

	@After
	public void stop()
	{
		if (controller != null)
			controller.destroy();
		// Cleared so a second stop does nothing: logcatRunsWithTheSetting calls stop itself before
		// @After runs.
		controller = null;
	}

	// Records what the engine hands to the framework
	static class Callback implements SynthesisCallback
	{
		/**
		 * Holds start's arguments in order: sample rate, encoding, channel count.
		 */
		final List<Integer> started = new ArrayList<Integer>();
		int bytes;
		int chunks;
		boolean done;
		boolean error;
		Runnable onAudio;

		public int getMaxBufferSize()
		{
			return 4096;
		}

		public int start(int rate, int format, int channels)
		{
			started.add(rate);
			started.add(format);
			started.add(channels);
			return TextToSpeech.SUCCESS;
		}

		public int audioAvailable(byte[] buffer, int offset, int length)
		{
			// Each chunk must fit the 4096 bytes that getMaxBufferSize advertises.
			assertTrue(length <= getMaxBufferSize());
			bytes += length;
			++chunks;
			// Lets a test act in the middle of synthesis, for example calling onStop after the
			// first chunk.
			if (onAudio != null)
				onAudio.run();
			return TextToSpeech.SUCCESS;
		}

		public int done()
		{
			done = true;
			return TextToSpeech.SUCCESS;
		}

		public void error()
		{
			error = true;
		}

		public void error(int code)
		{
			error = true;
		}

		public boolean hasStarted()
		{
			return !started.isEmpty();
		}

		public boolean hasFinished()
		{
			return done || error;
		}
	}

	private static Callback speak(TtsService service, String voice, String text, Callback cb)
	{
		SynthesisRequest request = new SynthesisRequest(text, new Bundle());
		// The setters of SynthesisRequest aren't public, so reflection sets the voice name and
		// rate.
		ReflectionHelpers.callInstanceMethod(request, "setVoiceName", ClassParameter.from(String.class, voice));
		// 100 is the normal speech rate; the stored rate setting is what changes speed in these
		// tests.
		ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", ClassParameter.from(int.class, 100));
		service.onSynthesizeText(request, cb);
		return cb;
	}

	private static Callback speak(TtsService service, String voice, String text)
	{
		return speak(service, voice, text, new Callback());
	}

	// The logcat files that appear within two seconds
	private File[] logcatFiles()
	{
		long end = System.currentTimeMillis() + 2000;
		File[] files;
		// Matches logcat_*.txt in the app's external files folder.
		do
			files = app.getExternalFilesDir(null).listFiles((d, name) -> name.startsWith("logcat_") && name.endsWith(".txt"));
		while (files.length == 0 && System.currentTimeMillis() < end && sleep());
		return files;
	}

	private static boolean sleep()
	{
		try
		{
			Thread.sleep(20);
		}
		catch (InterruptedException e)
		{
			return false;
		}
		return true;
	}

	@Test
	public void followsInstalledVoicesAndPreferredVoice() throws IOException
	{
		TtsService service = start();
		// Nothing is installed yet, so no voices are listed.
		assertTrue(service.onGetVoices().isEmpty());

		// The RUN broadcast after the install makes the running service read the voices again
		ChooseDirectoryTest.install(ChooseDirectoryTest.makeVoices(tmp));
		List<String> names = new ArrayList<String>();
		for (Object v : service.onGetVoices())
			names.add(((Voice) v).getName());
		names.sort(null);
		// Sorted because the service's order isn't pinned.
		assertEquals(List.of("en-US-Sally", "en-US-x-lvariant-Joey"), names);
		// A language-and-country match gives LANG_COUNTRY_AVAILABLE; the language alone gives
		// LANG_AVAILABLE.
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("eng", "USA", ""));
		assertEquals(TextToSpeech.LANG_AVAILABLE, service.onIsLanguageAvailable("eng", "", ""));

		// A voice saved under the language tag is preferred
		for (String name : names)
		{
			// The en-US key is set to each voice in turn, and the default must follow it.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("en-US", name).commit();
			assertEquals(name, service.onGetDefaultVoiceNameFor("eng", "USA", ""));
		}

		// A language with no installed voice gives null and LANG_NOT_SUPPORTED.
		assertNull(service.onGetDefaultVoiceNameFor("fra", "FRA", ""));
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("fra", "FRA", ""));
	}

	@Test
	public void loadsLanguageAndVoice() throws IOException
	{
		// Installed before the service starts, so the voices are read at creation rather than on
		// the RUN broadcast.
		ChooseDirectoryTest.install(ChooseDirectoryTest.makeVoices(tmp));
		TtsService service = start();

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("en-US", "en-US-Sally").commit();
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onLoadLanguage("eng", "USA", ""));
		// The third element is the loaded voice's name, taken from the en-US preference.
		assertArrayEquals(new String[] {"eng", "USA", "Sally"}, service.onGetLanguage());

		// Loading a voice also switches the current language to that voice's.
		assertEquals(TextToSpeech.SUCCESS, service.onLoadVoice("en-US-x-lvariant-Joey"));
		assertArrayEquals(new String[] {"eng", "USA", "Joey"}, service.onGetLanguage());
		assertEquals(TextToSpeech.ERROR, service.onLoadVoice("fr-FR-x-lvariant-Marc"));
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onLoadLanguage("fra", "FRA", ""));
	}

	@Test
	public void speaksThroughTheEngine() throws IOException
	{
		LogWindow window = ChooseDirectoryTest.install(ChooseDirectoryTest.makeVoices(tmp));
		TtsService service = start();

		Callback normal = speak(service, "en-US-Sally", "Hello there");
		// Audio is 16 kHz, 16-bit PCM, mono.
		assertEquals(List.of(16000, AudioFormat.ENCODING_PCM_16BIT, 1), normal.started);
		assertTrue(normal.bytes > 0);
		assertTrue(normal.done);
		// Longer text must give more bytes at the same rate.
		assertTrue(speak(service, "en-US-Sally", "Hello there, and more").bytes > normal.bytes);

		// A slower rate setting gives more audio
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat(app.getString(R.string.rate_key), 60).commit();
		assertTrue(speak(service, "en-US-Sally", "Hello there").bytes > normal.bytes);

		// onStop ends the speech early
		Callback stopped = new Callback();
		// onStop runs inside the first audioAvailable, so only one chunk arrives and done is never
		// called.
		stopped.onAudio = service::onStop;
		speak(service, "en-US-Sally", "Hello there", stopped);
		assertEquals(1, stopped.chunks);
		assertFalse(stopped.done);

		// A voice the engine can't load, and an unknown one
		new File(window.getFilesDir(), "Joey/libttsivonavoice.so").delete();
		assertTrue(speak(service, "en-US-x-lvariant-Joey", "Hello").error);
		assertTrue(speak(service, "fr-FR-x-lvariant-Marc", "Bonjour").error);
	}

	@Test
	public void logcatRunsWithTheSetting()
	{
		String key = app.getString(R.string.logcat_key);
		start();
		// The setting is off by default, so no file appears within the two-second wait.
		assertEquals(0, logcatFiles().length);

		// Switched on while the service runs
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
		assertEquals(1, logcatFiles().length);
		stop();

		// On when the service is created
		logcatFiles()[0].delete();
		start();
		assertEquals(1, logcatFiles().length);
	}
}
