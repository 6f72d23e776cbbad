/*
 * Dialog button handler that closes the dialog and then asks ChooseDirectory to open its log
 * window.
 */
package brinetec.tts;

import android.content.DialogInterface;

class OpenLogListener implements DialogInterface.OnClickListener
{
	final ChooseDirectory directory;

	OpenLogListener(ChooseDirectory aDir)
	{
		directory = aDir;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		directory.openLogWindow();
	}
}
