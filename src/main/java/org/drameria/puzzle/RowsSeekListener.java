package org.drameria.puzzle;

import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

final class RowsSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    RowsSeekListener(ActSettings actsettings)
    {
        super();
        settings = actsettings;
    }

    /**
     * Writes ActSettings.rows. The minimum is 4, or 5 in adult mode; e.g. progress 2 gives 6 or 7.
     * Message 1 refreshes the label.
     */
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        if(settings.app.isAdultMode())
            ActSettings.rows = i + 4 + 1;
        else
            ActSettings.rows = i + 4;
        Handler handler = settings.helper;
        Message message = settings.helper.obtainMessage(1);
        handler.sendMessage(message);
    }

    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final ActSettings settings;
}
