package org.drameria.puzzle;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.aa.puzzle.cars.R;

/**
 * Main-thread message handler for the More Puzzles screen; holds the activity weakly so queued
 * messages don't keep it alive.
 */
final class MorePuzzlesHandler extends Handler 
{ 
	WeakReference activityRef;         
    
 	MorePuzzlesHandler(MorePuzzlesActivity activity)
 	{ 
 		activityRef = new WeakReference(activity); 
 	}
 		    
    @Override
 	public final void handleMessage(Message msg)
 	{
 		 MorePuzzlesActivity activity = (MorePuzzlesActivity)activityRef.get();
 		 // The screen is gone: there is nothing left to update.
 		 if (activity == null)
 			 return;
 		     
 		 // what 1 reloads the list and refreshes the grid even after a load error; what 2 shows
 		 // networkErrorMessage centered; others are ignored.
 		 switch(msg.what)
 		 {	 
 		 	case 1: 
                if (!activity.loadPuzzles())
                {
                    //error
                    Toast.makeText(activity, R.string.ERR_DATABASE,
                               Toast.LENGTH_LONG).show();
                } 
                activity.adapter.notifyDataSetChanged();
 		 	    break;   
 		 	case 2: 
 		 		//show message 
 		 		Toast toast = Toast.makeText(activity, activity.networkErrorMessage,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
 		 	    break;
 		 	default:  
 		 }
 	}
    
}
