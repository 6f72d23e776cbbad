/*
 * Activity that lets the user pick a folder in a FileBrowser dialog, then starts LogWindow with
 * that folder. When LogWindow returns, it broadcasts the RUN action and finishes. The dialog is
 * not cancelable, so only its yes button (OpenLogListener) or its no button
 * (FinishOnClickListener) can end it.
 */
package brinetec.tts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.filebrowser.FileBrowser;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

// Activity to choose log directory
public class ChooseDirectory extends Activity
{
	private FileBrowser browser;

	/**
	 * Called by OpenLogListener; request code 0 is the value onActivityResult checks for.
	 */
	final void openLogWindow()
	{
		Intent intent = new Intent(this, LogWindow.class);
		intent.putExtra("path", browser.getPath());

		startActivityForResult(intent, 0);
	}
	
	private void showDirectoryDialog()
	{
		// Choose directory
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A saved path preference takes precedence over this default, which is the external
		// storage root plus a resource suffix.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.path_value);
		path = prefs.getString(getString(R.string.path_key), path);

		File dir = new File(path);
		
		// Walk up to the nearest existing folder
		while (!dir.exists())
		{
			// Steps up one level at a time until an existing folder is found, so the browser opens
			// at the deepest existing ancestor.
			path = dir.getParent();
			dir = dir.getParentFile();
		}

		// Create browser
		browser = new FileBrowser(this, path); 

		// Show dialog
		new AlertDialog.Builder(this).setView(browser.buildView()).setCancelable(false).setPositiveButton(android.R.string.yes, new OpenLogListener(this)).setNegativeButton(android.R.string.no, new FinishOnClickListener(this)).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result code counts here, including a cancel.
		if (requestCode == 0)
		{
			Intent intent = new Intent("android.intent.action.RUN");
			sendBroadcast(intent);

			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
       		
		showDirectoryDialog();
	}
}
