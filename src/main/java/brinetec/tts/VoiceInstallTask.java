/*
 * Runs voice installation for a LogWindow on a background thread. Each log line is sent back to
 * the UI thread and appended to the window, and the window's close button is set up when the work
 * ends.
 */
package brinetec.tts;

import android.os.AsyncTask;

class VoiceInstallTask extends AsyncTask<LogWindow, String, Void>
{
    private LogWindow window;

    protected Void doInBackground(final LogWindow... windows)
    {
        // Only the last window passed is kept, and at least one window is expected.
        for (LogWindow w : windows)
        {
            window = w;
        }
        VoiceInstaller installer = new VoiceInstaller(this);
        installer.install(window.path, window.filesDir, window.getApplicationContext());
        return null;
    }

    protected void onPostExecute(final Void param)
    {
        onFinished(param);
    }

    protected void onProgressUpdate(final String... values)
    {
        appendLog(values);
    }

    protected void onFinished(final Void param)
    {
        window.setupCloseButton();
    }

    protected void appendLog(final String... values)
    {
        for (String v : values)
        {
            window.appendLog(v);
        }
    }

    /**
     * Called from VoiceInstaller on the worker thread; publishProgress hands the lines to
     * onProgressUpdate on the UI thread.
     */
    final void reportProgress(final String... values)
    {
        publishProgress(values);
    }
}
