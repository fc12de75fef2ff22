/*
 * Turns the row seek bar's progress into the shared static ActSettings.rows, then sends message 1
 * so the handler redraws the "rows x cols" label. Progress 0 gives 4 rows, or 5 in adult mode.
 */
package org.drameria.puzzle;

import android.widget.SeekBar;

final class RowsSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    RowsSeekListener(ActSettings settings)
    {
        super();
        this.settings = settings;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(settings.app.isAdultMode())
            ActSettings.rows = progress + 4 + 1;
        else
            ActSettings.rows = progress + 4;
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
