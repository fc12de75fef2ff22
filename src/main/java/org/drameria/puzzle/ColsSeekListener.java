package org.drameria.puzzle;

import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

final class ColsSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    ColsSeekListener(ActSettings actsettings)
    {
        super();
        settings = actsettings;
    }

    /**
     * Writes ActSettings.cols. The minimum is 3, or 4 in adult mode; e.g. progress 2 gives 5 or 6.
     * Message 1 refreshes the size label.
     */
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        if(settings.app.isAdultMode())
            ActSettings.cols = i + 3 + 1;
        else
            ActSettings.cols = i + 3;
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
