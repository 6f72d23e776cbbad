/*
 * Java handle to a native library that is loaded once per class. The static block loads the
 * library and stores init()'s result, each constructor calls create(), and finalize calls
 * destroy().
 */
package brinetec.tts;

import android.speech.tts.SynthesisCallback;

public class SynthesisProxy
{
	// Поле должно быть false по умолчанию
	private static boolean initialized = false;
	private static final native boolean init();
	private final native int create(); // создаёт текущий vce

	private int data = 0;

	final native int destroy();

	final native int loadVoice(String voice, String license);
	final native int synthesizeText(String text, SynthesisCallback cb);

	private final native int setVoiceParam(String paramName, int paramValue);
	
	final int setVolume(int aVolume)
	{
	        return setVoiceParam("set:volume", aVolume);
	}

	final int setDurationStretch(int aStretch)
	{
	        return setVoiceParam("set:dur_stretch", aStretch);
	}

	final native String getVoiceDetails();

	final native int stop();
	
	// Библиотека
	static
	{
		// A failure here is an Error thrown during class initialisation; TtsService catches it
		// while constructing the proxy.
		System.loadLibrary("BrinetecProxy");

		// Успешно загружена
		initialized = init();
	}
	
	// Конструктор
	SynthesisProxy()
	{
		try
		{
			// This Throwable is passed back out unchecked through rethrow, so callers see the
			// original Throwable rather than a wrapper.
			if (initialized == false)
				throw new Throwable("Proxy library is not initalized...");

			create();
		}

		// Переносит ошибку на верхний уровень
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

        // Deallocate VCE
	@Override
 	protected void finalize() throws Throwable
	{
		try
		{
			destroy();
		}
		finally
		{
	        	super.finalize();
		}
	}

	/**
	 * The cast to the inferred unchecked type lets a checked Throwable leave a method that has no
	 * throws clause; this method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
	{
	    throw (T) e;
	}
}
