/*
 * Activity that shows a growing text log for a VoiceInstallTask, which onCreate starts with the
 * folder from the "path" extra and the app's files folder. Any error during setup shows a toast
 * and ends the activity with RESULT_OK.
 */
package brinetec.tts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class LogWindow extends Activity
{
	private TextView logView;
	private String logText = "";
	
	String path = "";
	String filesDir = "";
	
	void finishOk()
	{
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	void appendLog(String line)
	{
		// Lines starting with "Error: " go to the error log and all others to the verbose log;
		// every line is appended to the shown text.
		if (line.startsWith("Error: ") == true)
			Log.e("ITTS_LogWindow", line);
		else
			Log.v("ITTS_LogWindow", line);
		
		logText += line + '\n';
		logView.setText(logText);
	}
	
	void setupCloseButton()
	{
		Button b = (Button) findViewById(R.id.Close);
		b.setOnClickListener(new LogWindowClickListener(this));
		b.setEnabled(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
			
		try
		{
			// Data
			setContentView(R.layout.log_window);
			logView = (TextView) findViewById(R.id.textView);

			// When the intent carries no extras bundle, this throws and the catch below handles
			// it.
			Bundle bundle = getIntent().getExtras();
			path = bundle.getString("path");
			filesDir = getFilesDir().getPath();

			new VoiceInstallTask().execute(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, "Deployment error, see logcat for details", Toast.LENGTH_LONG).show();
			finishOk();
		}
	}
}
