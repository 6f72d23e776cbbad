/*
 * Dialog button handler that finishes the given ChooseDirectory activity, whatever button index it
 * receives.
 */
package brinetec.tts;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
	final ChooseDirectory directory;

	FinishOnClickListener(ChooseDirectory aDir)
	{
		directory = aDir;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		directory.finish();
    	}
}
