/*
 * Caches the five views of one new-game grid cell, found once when the cell is inflated.
 */
package org.drameria.puzzle;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

final class NewGameViewHolder 
{ 
   public ImageView packageImg;
	public ImageView stateImg;
	public ProgressBar downloadProgress;
    public ProgressBar iconProgress;
    public TextView remindTxt;
	
	public NewGameViewHolder()
	{ 
	}
	
}
