package org.drameria.puzzle;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds the settings screen weakly, so queued messages do not keep it alive.
 */
final class SettingsHandler extends Handler
{

    SettingsHandler(ActSettings actsettings)
    {
        super();
        WeakReference weakreference = new WeakReference(actsettings);
        settingsRef = weakreference;
    }

    public final void handleMessage(Message message)
    {
        ActSettings actsettings = (ActSettings)settingsRef.get();
        // The screen is gone: there is nothing left to update.
        if(actsettings == null)
            return;
        switch(message.what)
        {
        // Message 1 redraws the size label as "rows x cols" from the static values.
        case 1:
            String s1 = (new StringBuilder(String.valueOf(ActSettings.rows))).append(" x ").append(ActSettings.cols).toString();
            actsettings.piecesValueText.setText(s1);
            break;

        default:
            break;
        }
    }

    WeakReference settingsRef;
}
