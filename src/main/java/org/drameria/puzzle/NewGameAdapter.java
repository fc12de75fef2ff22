/*
 * Feeds the new-game grid. Cell 0 opens more puzzles with a badge counting new packages, cell 1
 * opens custom images, and later cells show packages by mapping through activity.positions into
 * activity.puzzles. Each cell's overlays are reset before being set, since cells are recycled.
 * While rendering, the adapter marks the activity's iconPending and zipPending flags. It also
 * starts the icon or zip download service when work is pending and that service is not running.
 */
package org.drameria.puzzle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.aa.puzzle.cars.R;
import org.drameria.puzzle.services.DownloadIconService;
import org.drameria.puzzle.services.DownloadZipService;
import org.drameria.puzzle.services.UpdatePuzzlesXmlService;

final class NewGameAdapter extends BaseAdapter
{ 
    final NewGameActivity activity;
	private LayoutInflater inflater;
	
	public NewGameAdapter(NewGameActivity activity, Context context)
	{ 
        this.activity = activity;
		this.inflater = LayoutInflater.from(context);
	}

	
	public final int getCount()
	{ 
		// Two fixed cells always lead the grid, so a null positions list still yields 2 cells and
		// three listed packages yield 5.
		return (activity.positions == null) ? 2 : activity.positions.size() + 2;
	}

    
	public final Object getItem(int position)
	{
		return null;
	}

	public final long getItemId(int position)
	{
		return 0;
	}
    
	public final View getView(int position, View convertView, ViewGroup parent)
	{ 
		View vi = convertView;
		NewGameViewHolder holder;

		if(convertView == null) 
		{  
            
			holder = new NewGameViewHolder(); 
			vi = inflater.inflate(R.layout.new_game_griditem, null);
			
			holder.packageImg = (ImageView)vi.findViewById(R.id.newgameItemPackageImg);
            holder.remindTxt = (TextView)vi.findViewById(R.id.newgameItemRemindTxt);
			holder.stateImg = (ImageView)vi.findViewById(R.id.newgameItemStateImg);
            holder.iconProgress = (ProgressBar)vi.findViewById(R.id.newgameItemIconProgressBar);
            holder.downloadProgress = (ProgressBar)vi.findViewById(R.id.newgameItemDownloadProgressBar);
			
            
            // Progress is counted in percent, matching downloadPercent.
            holder.downloadProgress.setMax(100);
			vi.setTag(holder);
		}
		else
        {
            holder = (NewGameViewHolder)vi.getTag();
        }
		
		// Every overlay is hidden and the background cleared on each call, so a recycled cell
		// never keeps the state of the package it showed before.
		holder.downloadProgress.setVisibility(View.GONE);
		holder.stateImg.setVisibility(View.GONE);
        holder.iconProgress.setVisibility(View.GONE);
        holder.remindTxt.setVisibility(View.GONE); 
        holder.packageImg.setBackgroundColor(Color.argb(0, 0, 0, 0));// transparent

		if(position < 2) 
		{ 
			
			if (position == 0)
			{
				//more pictures
				holder.packageImg.setImageBitmap(activity.defaultIcon);
                holder.packageImg.setBackgroundResource(R.drawable.icon_more);
                
                //remind for new version puzzles package
                if (UpdatePuzzlesXmlService.newPackageCount > 0)
                {
                    holder.remindTxt.setVisibility(View.VISIBLE);
                    holder.remindTxt.setText(String.valueOf(UpdatePuzzlesXmlService.newPackageCount));
                    holder.remindTxt.setTypeface(MyApp.font);
                }
			}
			else if (position == 1)
            {
                holder.packageImg.setImageResource(R.drawable.icon_custom);
            }
			
			// Fixed cells are drawn fully opaque without padding, undoing any dimming or frame
			// padding a package icon left on the recycled view.
			holder.packageImg.setAlpha(255);	   
            holder.packageImg.setPadding(0, 0, 0, 0);
		}
		else if(position >= 2)  
		{
            // Grid position 4 becomes positions index 2; the two bounds checks below stop a stale
            // positions list from reading past either list.
            position = position -2;
			if (position < activity.positions.size())
			{
				if (((Integer)activity.positions.get(position)).intValue() 
				        < activity.puzzles.size())
				{
					PuzzleInfo item = (PuzzleInfo)activity.puzzles.get(
					        ((Integer)activity.positions.get(position)).intValue());
					if (item.iconStatus.equalsIgnoreCase("downloaded"))
					{ 
                        
                        // The 2 fixed cells are added back so loadIcon receives the grid position.
                        activity.loadIcon(position + 2, holder.packageImg, item);
					}
					else
					{ 
						//not downloaded
						holder.packageImg.setImageBitmap(activity.defaultIcon);
						holder.iconProgress.setVisibility(View.VISIBLE); 
                        holder.iconProgress.bringToFront();
                        activity.iconPending = true;
						if (activity.networkAvailable 
								&& !activity.app.isIconServiceRunning())
						{ 
							//start service to download icon file
							activity.startService(new Intent(activity,
                                    DownloadIconService.class)); 
						} 
					}
                        
					
					if (item.installStatus.equalsIgnoreCase("downloading"))
					{ 
						// The flag is set even when offline, so it records pending zip work
						// whether or not a service is started.
						activity.zipPending = true;
						if (activity.networkAvailable 
								&& !activity.app.isZipServiceRunning())
						{ 
							//start service to download zip file
							activity.startService(new Intent(activity,
									DownloadZipService.class)); 
						}  
						
						holder.downloadProgress.setVisibility(View.VISIBLE);
						// Every downloading cell reads the one static downloadPercent, so all of
						// them show the same value.
						holder.downloadProgress.setProgress(NewGameActivity.downloadPercent);
					}
					else if (item.installStatus.equalsIgnoreCase("scheduled"))
					{
					    // Unlike the downloading case, this restart does not check
					    // networkAvailable.
					    if (!activity.app.isZipServiceRunning())
					    {
					        //restart the puzzle package download service
					        activity.startService(new Intent(activity,
								DownloadZipService.class)); 
					    }
						holder.stateImg.setImageResource(R.drawable.icon_scheduled);
						holder.stateImg.setVisibility(View.VISIBLE);
						holder.stateImg.bringToFront();
					}
				} 
			}
		}  
		
		return vi;
	}

 
}
