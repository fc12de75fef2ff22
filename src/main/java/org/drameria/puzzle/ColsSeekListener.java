/*
 * Turns the column seek bar's progress into the shared static ActSettings.cols, then sends message
 * 1 to the settings handler, which redraws the "rows x cols" label. Progress 0 gives 3 columns, or
 * 4 in adult mode.
 */
package org.drameria.puzzle;

import android.widget.SeekBar;

final class ColsSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    ColsSeekListener(ActSettings settings)
    {
        super();
        this.settings = settings;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(settings.app.isAdultMode())
            ActSettings.cols = progress + 3 + 1;
        else
            ActSettings.cols = progress + 3;
        settings.helper.sendMessage(settings.helper.obtainMessage(1));
    }

    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    final ActSettings settings;
}
