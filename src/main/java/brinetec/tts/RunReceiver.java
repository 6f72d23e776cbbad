/*
 * Makes its one TtsService reparse the installed voices on every intent it receives, whatever its
 * action.
 */
package brinetec.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reads the installed voices again when ChooseDirectory broadcasts the RUN action after an install.
 */
class RunReceiver extends BroadcastReceiver
{
	final TtsService service;

	RunReceiver(TtsService aService)
	{
		service = aService;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		service.parseSupportedLanguages();
	}
}
