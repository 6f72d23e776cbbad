/*
 * Text-to-speech engine service that serves the voices listed in shared preferences through a
 * native SynthesisProxy. parseSupportedLanguages builds the Voice list, a voice-name-to-settings
 * map and a language-tag-to-preferred-voice map from the "BCP47" preference. The TTS callbacks
 * resolve languages and names through those maps, and onLoadVoice loads a voice into the proxy
 * once and records it in currentVoice. onSynthesizeText applies volume and rate before handing the
 * text and callback to the proxy. Preference changes update volume, rate, preferred voices and
 * logging while the service runs.
 */
package brinetec.tts;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// TTS for Android - declare capabilities in API
public class TtsService extends TextToSpeechService implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private String logcatKey;
	/**
	 * Running logcat child process, or null; startLogcat refuses to start a second one and
	 * stopLogcat destroys it.
	 */
	private Process logcatProcess = null;

	private boolean logText;
	private String logTextKey;

	private SynthesisProxy proxy = null;
	private SharedPreferences prefs;
	
	// Returned when no voice is loaded
	private final String[] defaultLanguage = {"", "", ""};
	
	/**
	 * Registered in onCreate and unregistered in onDestroy for the "android.intent.action.RUN"
	 * broadcast, which ChooseDirectory sends after its log window returns.
	 */
	private final BroadcastReceiver runReceiver = new RunReceiver(this);

	// Speech rate in percents mapped to duration stretch
	static int[] rateInput =
	{ 60, 100, 200};
	
	/**
	 * Paired by index with rateInput: a rate of 60 gives stretch 99, 100 gives 60 and 200 gives 1,
	 * so faster speech means a smaller stretch; interpolate fills in the values between these
	 * points.
	 */
	static int[] rateOutput =
	{ 99,  60,   1};

	/**
	 * Name of the voice currently loaded into the proxy, or empty when none is. onLoadVoice skips
	 * reloading the same name, and parseSupportedLanguages clears this so the next request
	 * reloads.
	 */
	private String currentVoice = "";
	
	// Key - voice name, Value - identifier, license
	Map voiceSettings = new HashMap<String, String[]>();

	// Preferred voices for languages
	Map preferredVoices = new HashMap<String, String>();
	
	/**
	 * Returned as the same list object by onGetVoices; parseSupportedLanguages clears and refills
	 * it, together with voiceSettings (voice name to tab-split settings) and preferredVoices
	 * (language tag to voice name).
	 */
	private List voices = new ArrayList();
	/**
	 * Volume and rate are read from preferences, with defaults parsed from string resources, and
	 * onSharedPreferenceChanged keeps them current.
	 */
	private float volume;
	private float defaultVolume;
	private String volumeKey;
	private float rate;
	private float defaultRate;
	private String rateKey;

	private void registerRunReceiver()
	{
		IntentFilter f = new IntentFilter("android.intent.action.RUN");

		// Registration is needed
		registerReceiver(runReceiver, f);
	}

	/**
	 * Logs the message and tells the framework the request failed through cb.error().
	 */
	private static void reportError(SynthesisCallback cb, String error)
	{
		Log.e("ITTS_TtsService", error);
		cb.error();
	}
	
	private void unregisterRunReceiver()
	{
		unregisterReceiver(runReceiver);
	}
	
	private void stopLogcat()
	{
		if (logcatProcess != null)
		{
			logcatProcess.destroy();
			logcatProcess = null;
		}
	}

	private void startLogcat()
	{
		// Already running?
		if (logcatProcess != null)
		{
			Log.e("ITTS_TtsService", "logcat is running already...");
			return;
		}
		
		// Logs go to the app's external files folder, which is created when missing. It is null
		// while external storage is unavailable.
		File dir = getExternalFilesDir(null);
		
		if (dir == null)
		{
			Log.e("ITTS_TtsService", "External files folder is unavailable");
			return;
		}

		if (dir.exists() == false)
		{
            		if (dir.mkdirs() == false)
            		{
        	    		Log.e("ITTS_TtsService", "Cannot create folder " + dir.toString());
            			return;
            		}
		}

		// The file is named from the local time down to the second, so each start writes a new
		// file.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
		String date = format.format(Calendar.getInstance().getTime());
		String name = String.format("logcat_%s.txt", date);
		File file = new File(dir, name);

		// logcat -f writes the device log into this file until stopLogcat destroys the process.
		String cmd = "logcat -f " + file.toString();
		Log.v("ITTS_TtsService", cmd);
		
		try
		{
			// If exec fails, logcatProcess stays null, so a later call can try again.
			logcatProcess = Runtime.getRuntime().exec(cmd);
		}
		catch (IOException e)
		{
			Log.e("ITTS_TtsService", e.toString());
		}
	}
	
    	/**
    	 * Piecewise-linear lookup: x is clamped to the first and last inputs, then the segment
    	 * containing it is found and the output is interpolated in floating point. For x = 80 the
    	 * segment is 60..100, giving 99 + 20 * (60 - 99) / 40 = 79.5. An x of 30 is clamped to 60
    	 * and gives 99; an x of 250 is clamped to 200 and gives 1.
    	 */
    	private static double interpolate(int[] in, int[] out, int x)
    	{
    		if (x < in[0])
    			x = in[0];

    		else if (x > in[in.length - 1])
    			x = in[in.length - 1];

    		// in must be ascending for a segment to be found; a value on a shared bound, such as
    		// 100, matches the earlier segment first.
    		for (int i = 1; i < in.length; ++i)
    		{
    			if (x >= in[i-1] && x <= in[i])
    			{
    				return out[i-1] + 1.0 * (x - in[i-1]) * (out[i] - out[i-1]) / (in[i] - in[i-1]);
    			}
    		}

		Log.e("ITTS_TtsService", String.format("Wrong transform() = %d", x));
    		return 1;
    	}

	/**
	 * Writes the XML defaults without overwriting stored values, caches prefs, registers this
	 * service as a change listener and reads each key name from resources. It must run before
	 * parseSupportedLanguages, which reads prefs.
	 */
	private void loadPreferences()
	{
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// Continue reading volume and rate
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		volumeKey = getString(R.string.volume_key);
		defaultVolume = Float.parseFloat(getString(R.string.volume_value));
		volume = prefs.getFloat(volumeKey, defaultVolume);

		rateKey = getString(R.string.rate_key);
		defaultRate = Float.parseFloat(getString(R.string.rate_value));
		rate = prefs.getFloat(rateKey, defaultRate);

		logTextKey = getString(R.string.log_text_key);
		logText = prefs.getBoolean(logTextKey, false);

		logcatKey = getString(R.string.logcat_key);
		
		// Starts logcat capture when the service starts if the preference is already on.
		if (prefs.getBoolean(logcatKey, false))
			startLogcat();
	}

	// Search for multiple voices for the same language
	//====================================================================================================
	final synchronized void parseSupportedLanguages()
	{
		Log.e("ITTS_TtsService", "--> parseSupportedLanguages()");
		
		// Reset current data
		currentVoice = "";
		voices.clear();
		voiceSettings.clear();
		preferredVoices.clear();

		// Without a proxy every map stays empty, so onIsValidVoiceName rejects every name and
		// onLoadVoice never reaches the proxy.
		if (proxy != null)
		{
			// Read list of supported voices
			String bcp47 = prefs.getString("BCP47", null);
			Log.e("ITTS_TtsService", String.format("BCP47 = %s", bcp47));
			
			if (!TextUtils.isEmpty(bcp47))
			{
				// Save the resultant voices using SharedPreferences class.
				Map<String, String> defaults = new HashMap<String, String>();
				
				String[] items = bcp47.split(" ");
				
				for (String voiceName : items)
				{
					// Consecutive spaces produce empty items, which are skipped here.
					if (TextUtils.isEmpty(voiceName))
						continue;
					
					String read = prefs.getString(voiceName, "");
					
					// No settings
					if (TextUtils.isEmpty(read))
					{
						Log.e("ITTS_TtsService", String.format("Missing settings for VoiceName %s", voiceName));
						continue;
					}
					
					String[] params = read.split("\t");
					
					if (params.length != 3)
					{
						Log.e("ITTS_TtsService", String.format("Wrong settings for VoiceName %s", voiceName));
						continue;
					}
					
					// Для вызова loadVoice()
                                        voiceSettings.put(voiceName, params);
                                        
					// language, country, VoiceName
					Set<String> features = new HashSet<String>();
					// The voice name itself is parsed as a language tag, and the Voice locale
					// keeps only language and country: "en-US" gives language "en" and country
					// "US".
					Locale locale = Locale.forLanguageTag(voiceName);
					Locale voiceLocale = new Locale(locale.getLanguage(), locale.getCountry());

                                        // The voice needs no network.
                                        voices.add(new Voice(voiceName, voiceLocale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, features));

					String lang = locale.getLanguage();
					String country = locale.getCountry();
					
					Log.v("ITTS_TtsService", String.format("LanguageTag(%s, %s, %s) = %s", lang, country, locale.getVariant(), voiceName));

					// For "en-US" the tags are "en" and "en-US". If "en-GB" comes later in the
					// list, "en" stays mapped to "en-US" and "en-GB" maps to itself; with no
					// country, both entries are the same tag.
					Locale[] locales =
					{
						new Locale(lang),
						new Locale(lang, country)
					};

					for (Locale tagLocale : locales)
					{
						String tag = tagLocale.toLanguageTag();

						// Only a first found is used
						if (defaults.containsKey(tag) == false)
							defaults.put(tag, voiceName);
					}
				}

				// Языки по умолчанию
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();

				// Read preferred voices for language list
				for (Map.Entry<String, String> entry : defaults.entrySet()) 
				{
					// A voice already saved under this tag is kept if it is still configured;
					// otherwise the first-found voice is used and written back, so the stored
					// preference then names a configured voice.
					String tag = entry.getKey();
					String voiceName = prefs.getString(tag, null);

					// Not found?
					if (TextUtils.isEmpty(voiceName) || voiceSettings.containsKey(voiceName) == false)
					{
						// Current entry
						voiceName = entry.getValue();
						ed.putString(tag, voiceName);
					}

					preferredVoices.put(tag, voiceName);
				}

				// Save preferred defaults
				ed.apply();
				Log.e("ITTS_TtsService", "<-- parseSupportedLanguages()");
			}
		}
	}

	// Service created
	@Override
	public void onCreate()
	{
                Log.v("ITTS_TtsService", "onCreate()");

		// Load voice parameters
		loadPreferences();

		try
		{
			// A failure to load or initialise the native library leaves proxy null; the service
			// still starts, but with no voices.
			proxy = new SynthesisProxy();
		}
		catch (Throwable e)
		{
			Log.e("ITTS_TtsService", e.toString());
		}

		// Runs after loadPreferences and after the proxy is created, because it reads prefs and
		// needs a proxy to fill anything.
		parseSupportedLanguages();
		
		super.onCreate();
		registerRunReceiver();
	}
	
	// Service destroyed
	@Override
	public void onDestroy()
	{
		// Undoes onCreate's registrations and stops logcat before calling destroy on the proxy.
		Log.v("ITTS_TtsService", "onDestroy()");
		unregisterRunReceiver();
		stopLogcat();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		if (proxy != null)
			proxy.destroy();

		super.onDestroy();
	}

	//======================================================================================
	// TTS callbacks
	//======================================================================================

	@Override
	public String onGetDefaultVoiceNameFor(String lang, String country, String variant)
	{
		// Fixing incorrect language (deu, eng, ...)
		String language = LocaleConverter.toLanguage(lang);
		// A null or empty country or variant becomes "", so LocaleConverter builds a tag from only
		// the parts that were given.
		country = TextUtils.isEmpty(country) ? "" : LocaleConverter.toCountry(country);

		if (TextUtils.isEmpty(variant))
			variant = "";

		String result = LocaleConverter.toLanguageTag(language, country, variant);
		// The tag is looked up in preferredVoices; with no entry the tag itself is kept, so a tag
		// that is exactly a voice name still resolves. Either way, the result must be present in
		// voiceSettings or null is returned.
		String voice = (String) preferredVoices.get(result);
		
		if (!TextUtils.isEmpty(voice))
		{
			Log.v("ITTS_TtsService", String.format("Using preferred VoiceName %s -> %s", result, voice));
			result = voice;
		}
		
		// Not a valid voice name
		if (onIsValidVoiceName(result) != TextToSpeech.SUCCESS)
			result = null;

		Log.v("ITTS_TtsService", String.format("onGetDefaultVoiceNameFor(%s, %s, %s) = \'%s\'", language, country, variant, result));
		return result;
	}

	/**
	 * No per-language features are offered; a new empty set is returned on each call.
	 */
	@Override
	protected Set onGetFeaturesForLanguage(String lang, String country, String variant)
	{
		Set result = new HashSet<String>();

		return result;
	}
	
	@Override
	protected String[] onGetLanguage()
	{
		// Return ISO3 language
		//============================================================
		String[] result;

		// With nothing loaded, three empty strings are returned; otherwise the loaded voice name
		// is parsed as a tag, and its ISO3 language, ISO3 country and variant are reported.
		if (TextUtils.isEmpty(currentVoice))
			result = defaultLanguage;
		else
		{
			Locale locale = Locale.forLanguageTag(currentVoice);
			Log.e("ITTS_TtsService", String.format("onGetLanguage(%s, %s, %s)", locale.getISO3Language(), locale.getISO3Country(), locale.getVariant()));
			result = new String[] { locale.getISO3Language(), locale.getISO3Country(), locale.getVariant() };
		}

		return result;
	}

	@Override
	public List onGetVoices()
	{
		Log.v("ITTS_TtsService", "onGetVoices()");
        	return voices;
	}

	// Supported voice names, not locales
	//=======================================================================================

	@Override
	protected int onIsLanguageAvailable(String lang, String country, String variant)
	{
		// Language not supported by this TTS?
		int result = (onGetDefaultVoiceNameFor(lang, country, variant) == null) ?
			TextToSpeech.LANG_NOT_SUPPORTED :
				TextUtils.isEmpty(country) ? 
					TextToSpeech.LANG_AVAILABLE :
					TextUtils.isEmpty(variant) ?
						TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;

		// Once some voice resolves, the level reflects only which parts the caller supplied: with
		// a language alone it is LANG_AVAILABLE, and with a country but no variant it is
		// LANG_COUNTRY_AVAILABLE.
		Log.v("ITTS_TtsService", String.format("onIsLanguageAvailable(%s, %s, %s) = %d", lang, country, variant, result));
		return result;
	}

	/**
	 * Only names stored by parseSupportedLanguages are valid; SUCCESS and ERROR are the
	 * TextToSpeech constants 0 and -1.
	 */
	@Override
	public int onIsValidVoiceName(String voiceName)
	{
		// Unknown voice name
		int result = voiceSettings.containsKey(voiceName) ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
		Log.v("ITTS_TtsService", String.format("onIsValidVoiceName(%s) = %d", voiceName, result));
		return result;
	}

	// Called to load a dataset/language locale
	//====================================================================================
	@Override
	protected int onLoadLanguage(String lang, String country, String variant)
	{
		// Should not create UI
		int result = (onLoadVoice(onGetDefaultVoiceNameFor(lang, country, variant)) == TextToSpeech.ERROR) ? 
				TextToSpeech.LANG_NOT_SUPPORTED :
				TextUtils.isEmpty(country) ?
						TextToSpeech.LANG_AVAILABLE :
						TextUtils.isEmpty(variant) ?
								TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;

		// A null name from onGetDefaultVoiceNameFor makes onLoadVoice return ERROR, which becomes
		// LANG_NOT_SUPPORTED; any other result gives a level based on the supplied parts, as in
		// onIsLanguageAvailable.
		Log.v("ITTS_TtsService", String.format("onLoadLanguage(%s, %s, %s) = %d", lang, country, variant, result));
		return result;
	}

	/**
	 * Returns ERROR for an empty or unknown name, and SUCCESS without touching the proxy when the
	 * name is already loaded. Otherwise it returns the proxy's loadVoice result, and currentVoice
	 * is set only when that result is zero, so a failed load is retried on the next request.
	 */
	@Override
	public int onLoadVoice(String voiceName)
	{
		Log.i("ITTS_TtsService", String.format("--> onLoadVoice(%s)", voiceName));
		int result;

		if (TextUtils.isEmpty(voiceName))
		{
			result = TextToSpeech.ERROR;
		}

		// Nothing is changed
		else if (currentVoice.equals(voiceName) == true)
		{
			Log.v("ITTS_TtsService", String.format("VoiceName %s is loaded already", voiceName));
			result = TextToSpeech.SUCCESS;
		}
		else
		{
			// Loading a dataset
			String[] params = (String[]) voiceSettings.get(voiceName);
			
			// The entry stored by parseSupportedLanguages has three fields; the proxy receives the
			// first as the voice and the second as the license.
			if (params == null || params.length <= 1)
			{
				Log.e("ITTS_TtsService", String.format("Wrong settings for VoiceName %s", voiceName));
				result = TextToSpeech.ERROR;
			}
			else
			{
				result = proxy.loadVoice(params[0], params[1]);

				if (result == 0)
					currentVoice = voiceName;
				else
					currentVoice = "";
			}
		}

		Log.i("ITTS_TtsService", String.format("<-- onLoadVoice(%s) = %d", voiceName, result));
		return result;
	}

        // Preferences changed
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Update volume
		if (volumeKey.equals(key) == true)
			volume = sharedPreferences.getFloat(volumeKey, defaultVolume);

		// Update rate
		else if (rateKey.equals(key) == true)
			rate = sharedPreferences.getFloat(rateKey, defaultRate);

        	// Recent changes in default settings
        	else if (preferredVoices.containsKey(key) == true)
		{
        		// Only tags already in preferredVoices are tracked, so unrelated keys fall
        		// through. The new name is not checked here; onGetDefaultVoiceNameFor later
        		// rejects any name missing from voiceSettings.
        		String value = sharedPreferences.getString(key, null);
        		
        		preferredVoices.put(key, value);
		}
        	// debug logging mode
        	else if (logTextKey.equals(key) == true)
        	{
			logText = sharedPreferences.getBoolean(logTextKey, false);
        	}
        	else if (logcatKey.equals(key) == true)
        	{
			// Turning the option on starts a capture (a second start is refused while one runs);
			// turning it off destroys the process.
			if (sharedPreferences.getBoolean(logcatKey, false) == true)
				startLogcat();
			else
				stopLogcat();
        	}
	}

	/**
	 * Not synchronized, so it can reach the proxy while onSynthesizeText holds the service lock.
	 */
	@Override
	protected void onStop()
	{
		Log.v("ITTS_TtsService", "onStop()");

		if (proxy != null)
			proxy.stop();

	}

	/**
	 * Each request loads its voice if needed, sets volume and duration stretch, and then passes
	 * the text and callback to the proxy. Any failure goes through reportError and ends the
	 * request, except a failed setVolume, which is only logged.
	 */
	@Override
	protected synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback cb)
	{
		int r;
		Log.v("ITTS_TtsService", "onSynthesizeText()");

		// Check engine status
		if (proxy == null)
		{
			reportError(cb, "engine is NULL");
			return;
		}

		// Load voice
		String voiceName = request.getVoiceName();

		if (onLoadVoice(voiceName) == TextToSpeech.ERROR)
		{
			reportError(cb, String.format("onLoadVoice(\'%s\') = TextToSpeech.ERROR", voiceName));
			return;
		}

		// Set synthesis volume every time, when synthesis request is received
		r = proxy.setVolume(Math.round(volume));

		if (r != 0)
			Log.e("ITTS_TtsService", String.format("setVolume(%d) = %d", Math.round(volume), r));

		// Speech rate in percents
		int x = Math.round(request.getSpeechRate() * rate / 100);
		// x scales the request's rate, where 100 is normal, by the rate preference in percent. A
		// request rate of 150 with a preference of 100 gives x = 150, which interpolate maps to 60
		// + 50 * (1 - 60) / 100 = 30.5; Math.round makes that 31.
		int value = (int) Math.round(interpolate(rateInput, rateOutput, x));

		r = proxy.setDurationStretch(value);

		if (r != 0)
			reportError(cb, String.format("setSpeechRate(%d) = %d", value, r));

		else
		{
			String text = request.getCharSequenceText().toString();
			if (logText) Log.v("ITTS_TtsService", String.format("\'%s\'", text));

			// The proxy receives the callback itself; any nonzero return is reported as an error.
			r = proxy.synthesizeText(text, cb);

			if (r != 0)
				reportError(cb, String.format("synthesizeText() = %d", r));
		}
	}
}
