/*
 * Click handler that finishes its owning LogWindow through finishOk on every click.
 */
package brinetec.tts;

import android.view.View;

class LogWindowClickListener implements View.OnClickListener
{
    final LogWindow logWindow;

    LogWindowClickListener(final LogWindow owner)
    {
        logWindow = owner;
    }

    @Override
    public void onClick(View v)
    {
        logWindow.finishOk();
    }
}
