/*
 * Handles taps on the new-game grid while no load is in progress. Cell 0 opens the more-puzzles
 * screen and cell 1 the custom-image screen; each logs a Flurry event and finishes this screen.
 * Later cells map through positions into puzzles. There an installed or outdated package is
 * played, and a paused one is rescheduled for download.
 */
package org.drameria.puzzle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.drameria.puzzle.services.DownloadZipService;

final class NewGameItemClickListener implements AdapterView.OnItemClickListener
{   
    final NewGameActivity activity;
    
     NewGameItemClickListener(NewGameActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {  
        //ignore if now loading
        if (activity.progressBar.getVisibility() != View.VISIBLE)
        { 
           // Cells 0 and 1 are fixed shortcuts; every other position is a package cell offset by
           // 2.
           switch(position)
           {
               case 0: //more pictures
                   //flurry counting
                   Map<String, String> ev = new HashMap<String, String>();
                   ev.put("CODE", "MORE");
                   // Both shortcut cells log under the same event name, so MORE and CUSTOM are
                   // told apart only by the CODE value.
                   FlurryAgent.logEvent("NEWGAME.PACKAGE", ev);
                   
                   //navigate to MorePuzzlesActivity
                   Intent intent = new Intent();
                   intent.setClass(activity, org.drameria.puzzle.
                         MorePuzzlesActivity.class);
                   Bundle b = new Bundle(); 

                   intent.putExtras(b); 
                   activity.startActivity(intent);
                   // Finishing removes this screen from the back stack, so Back from the next
                   // screen does not return here.
                   activity.finish();

                   break;
               case 1: //custom image
                   //flurry counting
                   HashMap<String, String> ev2 = new HashMap<String, String>();
                   ev2.put("CODE", "CUSTOM");
                   FlurryAgent.logEvent("NEWGAME.PACKAGE", ev2);
                   
                   //navigate to custom activity
                   intent = new Intent();
                   intent.setClass(activity, org.drameria.puzzle.
                         custom.ActCusGrid.class); 

                   activity.startActivity(intent);
                   activity.finish();

                   break;
               default:
                   // Position 3 becomes positions index 1, whose value is the package's index in
                   // puzzles.
                   position = position - 2;
                   PuzzleInfo t = (PuzzleInfo)activity.puzzles.get(
                               ((Integer)activity.positions.get(position)).intValue()); 
                   
                   // Installed or outdated packages open, with 2 added back because playPackage
                   // takes the grid position; statuses other than these and "pausing" do nothing.
                   if (t.installStatus.equalsIgnoreCase("installed") 
                               || t.installStatus.equalsIgnoreCase("oldversion")) 
                   {
                       //open the installed package
                       NewGameActivity.playPackage(activity, position +2);
                   }
                   else if (t.installStatus.equalsIgnoreCase("pausing"))
                   {
                        //schedule to download
                        t.installStatus = "scheduled";
                        // The status is written to the database first. Only a stored change
                        // updates the list, redraws the grid and starts the zip download service.
                        if (activity.dbHelper.updatePuzzle(t, activity.database) > 0)
                        {
                            activity.puzzles.set(
                                    ((Integer)activity.positions.get(position)).intValue(), t); 
                            activity.adapter.notifyDataSetChanged();
                            //start download service 
                            activity.startService(new Intent(activity, DownloadZipService.class));
                        }
                        else
                        {
                            // not stored: the package stays paused
                            t.installStatus = "pausing";
                        }
                   }
                   break;
           }
        }
    }
}
