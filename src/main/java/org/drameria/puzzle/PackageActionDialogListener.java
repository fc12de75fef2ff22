/*
 * Handles a two-choice package dialog. Choice 0 rebuilds the package and reschedules its download,
 * and choice 1 opens the delete confirmation.
 */
package org.drameria.puzzle;

import android.content.DialogInterface;
import android.content.Intent;

import org.drameria.puzzle.services.DownloadZipService;

final class PackageActionDialogListener implements DialogInterface.OnClickListener
{   
    
    final NewGameActivity activity;
    private int position;
    private CharSequence[] items;

    public PackageActionDialogListener(NewGameActivity activity, int position, CharSequence[] items)
    {
        this.activity = activity;
        this.position = position;
        this.items = items;
    }
    
    public final void onClick(DialogInterface dialog, int which)
    {
        
        switch(which)
        { 
            case 0: //download insert
                // rebuildPackage runs before the status change, whatever the outcome of the
                // database write that follows.
                NewGameActivity.rebuildPackage(activity, position);
                //change the status of the puzzle
                int i = position - 2;//minus the offset of more & custom
                PuzzleInfo t = (PuzzleInfo)activity.puzzles.get(
                        ((Integer)activity.positions.get(i)).intValue());
                     
                //schedule to download
                t.installStatus = "scheduled";
                // Only a stored status change updates the list, starts the zip download service
                // and redraws the grid; on failure the in-memory object still reads scheduled.
                if (activity.dbHelper.updatePuzzle(t, activity.database) > 0)
                {
                    activity.puzzles.set(((Integer)activity.positions.get(i)).intValue(), t); 
                    //start download service 
                    activity.startService(new Intent(activity, DownloadZipService.class));
                    activity.adapter.notifyDataSetChanged();
                } 
                
                
                break;
            case 1:  //delete insert
                NewGameActivity.showDeleteDialog(activity, position);
                
                break;
        }
    }
}
