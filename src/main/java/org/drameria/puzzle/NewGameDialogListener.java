/*
 * Handles the options dialog for an installed package: choice 0 plays it, and choices 1 and 2
 * rebuild or delete it, depending on the labels given.
 */
package org.drameria.puzzle;

import android.content.DialogInterface;

import org.aa.puzzle.cars.R;

final class NewGameDialogListener implements DialogInterface.OnClickListener
{   
    
    final NewGameActivity activity;
    private int position;
    private CharSequence[] items;

    public NewGameDialogListener(NewGameActivity activity, int position, CharSequence[] items)
    {
        this.activity = activity;
        this.position = position;
        this.items = items;
    }
    
    public final void onClick(DialogInterface dialog, int which)
    {

        switch(which)
        { 
            case 0:
                //open the package
                NewGameActivity.playPackage(this.activity, position);
                break;
            case 1:
                // If entry 1 is not the delete label it rebuilds the package; otherwise control
                // falls through to case 2, so a dialog whose second entry is delete still deletes.
                if (!items[1].toString().equalsIgnoreCase(
                         this.activity.getString(R.string.NEWGAME_GRID_OPTIONS_DELETE)))
                {
                    NewGameActivity.rebuildPackage(this.activity, position);
                    break;
                } 
            case 2:  
                //show delete dialog
                NewGameActivity.showDeleteDialog(this.activity, position);
                break;
        }
    }
}
