/*
 * Updates the new-game screen from messages on its Looper's thread, holding the activity weakly so
 * queued messages do not keep a closed screen reachable.
 */
package org.drameria.puzzle;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

import org.aa.puzzle.cars.R;

final class NewGameHandler extends Handler 
{ 
	WeakReference activityRef;         
    
 	NewGameHandler(NewGameActivity activity)
 	{ 
 		activityRef = new WeakReference(activity); 
 	}
 		    
    @Override
 	public final void handleMessage(Message msg)
 	{
 		 NewGameActivity activity = (NewGameActivity)activityRef.get();
 		 // The screen is gone: there is nothing left to update.
 		 if (activity == null)
 			 return;
 		     
 		 // what 1 reloads the puzzles and refreshes the grid even after a load error, which is
 		 // also reported to Flurry. what 2 shows errorMessage as a short centered toast, and other
 		 // values are ignored.
 		 switch(msg.what)
 		 {	 
 		 	case 1: 
                if (!activity.loadPuzzles())
                {
                    //error
                    Toast.makeText(activity, R.string.ERR_DATABASE,
                               Toast.LENGTH_LONG).show();
                    //flurry error
                    FlurryAgent.onError("ERR.DATABASE", activity.getString(R.string.ERR_DATABASE), 
                                        NewGameActivity.class.getName());
                } 
                activity.adapter.notifyDataSetChanged();
 		 	    break;   
 		 	case 2: 
 		 		//show message 
 		 		Toast toast = Toast.makeText(activity, activity.errorMessage,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
 		 	    break;
 		 	default: 
 		 }
 	}
    
}
