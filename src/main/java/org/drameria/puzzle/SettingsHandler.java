/*
 * Handles settings-screen messages on the UI thread. Message 1 rewrites the size label from
 * ActSettings' static rows and cols, for example "5 x 4"; all other codes are ignored. The
 * activity is held through a WeakReference, so queued messages do not keep it alive.
 */
package org.drameria.puzzle;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class SettingsHandler extends Handler
{

    SettingsHandler(ActSettings settings)
    {
        super();
        settingsRef = new WeakReference(settings);
    }

    public final void handleMessage(Message message)
    {
        ActSettings settings = (ActSettings)settingsRef.get();
        // The screen is gone: there is nothing left to update.
        if(settings == null)
            return;
        switch(message.what)
        {
        case 1:
            settings.piecesValueText.setText(ActSettings.rows + " x " + ActSettings.cols);
            break;

        default:
            break;
        }
    }

    WeakReference settingsRef;
}
