/*
 * Main menu screen of the puzzle app: onCreate reads the installed version code, shows the update
 * button when a property names a newer one, may show a rate prompt, and wires buttons to start a
 * new game, open settings, download an update or continue the last game. Continue reads the last
 * score id from AppProperties, looks up its score record and puzzle package in two SQLite
 * databases, and then either opens NewGameActivity or starts ActPieces with a picture index and
 * resume flag. Two broadcast receivers, registered in onCreate and unregistered in onDestroy, pass
 * update notices and download progress to ActMainHandler as messages 1 and 2. A static launch
 * counter limits the rate prompt and the data install task to the first creation in the process.
 */
package org.drameria.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;

import org.aa.puzzle.cars.R;
import org.drameria.database.DatabaseHelper2;
import org.drameria.database.ScoreDbHelper;
import org.drameria.puzzle.services.ApkUpdateReceiver;
import org.drameria.puzzle.services.DownloadApkReceiver;

public class ActMain extends Activity {
	public static final String TAG = ActMain.class.getName();
	/**
	 * Static, so it counts onCreate calls over the whole process, not per activity instance; only
	 * a new process starts it again at 0.
	 */
	private static int launchCount = 0;
	
	MyApp app;
	ImageButton playButton;		
	ImageButton continueButton;
	ImageButton settingsButton;
	ImageButton apkUpdateButton;
	
	AlertDialog.Builder rateDialog;
	private AlertDialog.Builder exitDialog;
	AlertDialog.Builder apkUpdateDialog;
	
	FrameLayout progressLayout;
	ProgressDialog progressDialog;
	
	ActMainHandler handler;

	private ApkUpdateReceiver apkUpdateReceiver;
	private DownloadApkReceiver downloadApkReceiver;

	/**
	 * Stays 0 when the package lookup in onCreate fails.
	 */
	int versionCode;	
	/**
	 * Written by the download receiver just before it sends message 2, so the handler reads the
	 * sizes of that broadcast.
	 */
	long downloadedSize;
	long totalSize;
		
	/**
	 * Builds a new exit dialog on every Back press instead of closing the activity directly.
	 */
	@Override
	public void onBackPressed(){
		//退出
		exitDialog = new AlertDialog.Builder(this);
		exitDialog.setMessage(R.string.EXIT_MENU_TEXT);
		
		exitDialog.setPositiveButton(R.string.EXIT_MENU_YES, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//退出
				app.bitmapCache.evictAll();
				app.closeHttpClient();
				
				// Ends the whole process, which also resets launchCount for the next start.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		exitDialog.setNeutralButton(R.string.EXIT_MENU_MORE, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//market more apps
				FlurryAgent.logEvent("MAIN.MOREAPPS");
				
				// The market search query is one of two fixed strings, picked by
				// app.isAdultMode().
				Uri uri = app.isAdultMode()?Uri.parse ("market://search?q=F0RADULT"):Uri.parse ("market://search?q=F0REVERPUZZLE");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);		
				startActivity(i);
			}
		});
		exitDialog.setNegativeButton(R.string.EXIT_MENU_NO, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//取消
			}
		});
		exitDialog.show();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	setContentView(R.layout.main);  
    	
    	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Incremented before the checks in the rate condition and the install task, so the first
		// creation sees 1.
		launchCount++;		
		try {
			versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		app = (MyApp)getApplicationContext();
		handler = new ActMainHandler(this);
		boolean isDebug= app.getPackageName().contains("dreampuzzledev");
		
		playButton = (ImageButton) this.findViewById(R.id.mainBtnPlay);
		continueButton = (ImageButton) this.findViewById(R.id.mainBtnContinue);
		settingsButton = (ImageButton) this.findViewById(R.id.mainBtnSettings);
		apkUpdateButton = (ImageButton)this.findViewById(R.id.mainBtnApkupdate);
		
		// With the default "0" the update button stays hidden unless the property names a higher
		// code; a non-numeric property makes parseInt throw NumberFormatException.
		int newVersionCode = Integer.parseInt(AppProperties.properties.getProperty("apk.newversion.code", "0"));
		if (versionCode < newVersionCode)
			apkUpdateButton.setVisibility(View.VISIBLE);
		else 
			apkUpdateButton.setVisibility(View.INVISIBLE);
		
		progressLayout = (FrameLayout) this.findViewById(R.id.mainProgressLayout);
		progressLayout.setVisibility(View.GONE);
	
		
		// Rate prompt shows only on the first creation, when not yet rated and the run count is a
		// positive multiple of 5: 10 runs shows it, 12 does not.
		if (launchCount <= 1 && !app.isRated() && app.getRuntimes() >= 5 && (app.getRuntimes() % 5) == 0){			
			//出现Rate吧
			rateDialog = new AlertDialog.Builder(this);
			rateDialog.setMessage(R.string.RATE_TEXT);
			rateDialog.setPositiveButton(R.string.RATE_NOW, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Marked rated before opening the market, so the prompt stays off even if
					// starting the market intent fails and is caught below.
					app.markRated();
					
					try{
						Uri uri = Uri.parse ("market://details?id=" + getPackageName());
						Intent i = new Intent(Intent.ACTION_VIEW, uri);		
						startActivity(i);					
					}catch (Exception e){
						e.printStackTrace();
					}
					rateDialog= null;
				}
			});
			rateDialog.setNegativeButton(R.string.RATE_LATER, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rateDialog= null;
				}
			});	
			rateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					rateDialog= null;
				}
			});
			rateDialog.show();
		}
		

		apkUpdateReceiver = new ApkUpdateReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Message 1 tells the handler an update notice arrived; this receiver reads
				// nothing from the intent.
				handler.sendMessage(handler.obtainMessage(1));
			}
		};
		
		downloadApkReceiver = new DownloadApkReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra gives null, and unboxing it into the long field throws
				// NullPointerException.
				downloadedSize = (Long)intent.getExtras().get("INTENT_EXTRA_LONG_DOWNLOADED_SIZE");
				totalSize = (Long)intent.getExtras().get("INTENT_EXTRA_LONG_TOTAL_SIZE");
				handler.sendMessage(handler.obtainMessage(2));
			}
		};
		
		playButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("MAIN.PLAY");

				Intent intent= new Intent();
				intent.setClass(ActMain.this, NewGameActivity.class);
				startActivity(intent);
				// Finishing after starting the new screen keeps this menu off the back stack.
				ActMain.this.finish();			
			}			
		});
		settingsButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
								
				FlurryAgent.logEvent("MAIN.SETTINGS");
														
				Intent intent= new Intent();
				intent.setClass(ActMain.this, ActSettings.class);
				startActivity(intent);
				ActMain.this.finish();		
			}			
		});
		
		apkUpdateButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// The update dialog is refused while a rate dialog builder still exists. Both rate
				// buttons, Back and a touch outside set the builder back to null, which allows the
				// update dialog again.
				if (rateDialog != null)
					return ;
								
				apkUpdateDialog= new AlertDialog.Builder(ActMain.this);
				apkUpdateDialog.setTitle(R.string.DIALOG_APKUPDATE_TITLE);
				apkUpdateDialog.setMessage(R.string.DIALOG_APKUPDATE_MSG);
				apkUpdateDialog.setPositiveButton(R.string.DIALOG_APKUPDATE_UPDATE, new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog starts indeterminate and cancelable;
						// DownloadApkOnShowListener gets this activity and is called when the
						// dialog is shown.
						progressDialog = new ProgressDialog(ActMain.this);                     
						progressDialog.setOnShowListener(new DownloadApkOnShowListener(ActMain.this));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);                   
						progressDialog.setTitle(R.string.PROGRESS_APK_DOWNLONGING_TITLE);
				        progressDialog.setMessage(ActMain.this.getString(R.string.PROGRESS_APK_DOWNLONGING_TITLE));
				        progressDialog.setIcon(R.drawable.ic_launcher);
				        progressDialog.setProgress(0);
				        progressDialog.setIndeterminate(true);
				        progressDialog.setCancelable(true);
				        progressDialog.show();
					}
				});
				apkUpdateDialog.setNegativeButton(R.string.DIALOG_APKUPDATE_LATER, new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});	
				apkUpdateDialog.show();
			}
		});
		
		continueButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {									
				FlurryAgent.logEvent("MAIN.CONTINUE");
				
				//初始化断点	
				boolean isResume = false;
				int currentPicIndex = -1;

				// -1 is the default meaning no last game was recorded.
				int scoreId = Integer.parseInt(AppProperties.properties.getProperty("lastplay.scoreid", "-1"));
				ScoreDbHelper scoreDbHelper = new ScoreDbHelper(ActMain.this, app.getInnerDataPath());
				SQLiteDatabase scoreDb = scoreDbHelper.getReadableDatabase();
				
				ScoreRecord record = ScoreDbHelper.queryScoreRecord(scoreId, scoreDb);
				scoreDb.close();
				
				// A missing id or a missing record both lead to a new game; the property is
				// written back and saved only when the id was -1.
				if (scoreId == -1 || record == null){//未记录，直接转向NewGame
					//jump to New Game Activity	;
					if (scoreId == -1) {
						AppProperties.properties.setProperty("lastplay.scoreid", "-1");
						app.saveSettings();
					}	
										
					Intent intent= new Intent();
					intent.setClass(ActMain.this, NewGameActivity.class);
					startActivity(intent);
					ActMain.this.finish();					
				}else {															
					//Puzzle仍然存在?
					MyApp.setPackageCode(record.packageCode);
					
					DatabaseHelper2 dbHelper2 = new DatabaseHelper2(ActMain.this, app.getMorePuzzlesDataPath());
					SQLiteDatabase db2 = dbHelper2.getReadableDatabase();	
					PuzzleInfo pi = DatabaseHelper2.queryPuzzleInfo(record.packageCode, db2);
					db2.close();
					
					// Continue goes on only when the puzzle's installStatus is "installed" or
					// "oldversion", in any case; a missing entry or any other status leads to a
					// new game.
					if (pi == null || !(pi.installStatus.equalsIgnoreCase("installed") 
							|| pi.installStatus.equalsIgnoreCase("oldversion"))){
						//jump to New Game Activity
						Intent intent = new Intent();
						intent.setClass(ActMain.this, NewGameActivity.class);
						startActivity(intent);
						ActMain.this.finish();					
					}else {
						int rows, cols;
						// A stored index beyond the picture list starts a new game: with 10 zip
						// entries, picIndex 10 gives 11 > 10.
						if (record.picIndex + 1 > app.getZipEntries().size()){//未断点，且未完成
							//重置为新游戏
							Intent intent= new Intent();
							intent.setClass(ActMain.this, NewGameActivity.class);
							startActivity(intent);
							ActMain.this.finish();				
						}else {//断点
							rows = record.rows;
							cols = record.cols;
							
							// The recorded grid size is saved into settings before ActPieces
							// starts, so the game uses the record's rows and cols.
							AppProperties.properties.setProperty("setting.rows", String.valueOf(rows));
							AppProperties.properties.setProperty("setting.cols", String.valueOf(cols));
							app.saveSettings();
							
							if (!record.finished){//断点，未完成；继续==break
								// An unfinished record resumes with currentPicIndex left at -1.
								isResume = true;						
							}else {//断点，已完成；切换行开始
								currentPicIndex = record.picIndex;
								currentPicIndex ++;
								
								// Once a finished picture is done, play moves on to the next one.
								// With 10 zip entries, finishing picture 8 gives next index 9, which
								// is shown; after picture 9 the grid grows and play restarts at 0.
								if (currentPicIndex >= app.getZipEntries().size()){//切换行
									app.increaseGridSize();
									currentPicIndex = 0;
									isResume = false;
								}else {//断点，从下一张图开始
									isResume = false;
								}
							}					
							
							// ActPieces receives the picture index, the resume flag and isCustom
							// set to false.
							Intent intent = new Intent();
							intent.setClass(ActMain.this, ActPieces.class);
						
							Bundle bundle = new Bundle();
							bundle.putInt("currentPicIndex", currentPicIndex);
							bundle.putBoolean("isResume", isResume);
							bundle.putBoolean("isCustom", false);
							
							intent.putExtras(bundle);
							startActivity(intent);
							
							ActMain.this.finish();				
						}						
					}
				}										
			}			
		});							
		
		IntentFilter filter = new IntentFilter(); 
		// Action names are prefixed with the package name so each receiver only matches this app's
		// broadcasts.
		filter.addAction(this.getPackageName() + ApkUpdateReceiver.appsUpdateAction);  	
		registerReceiver(apkUpdateReceiver, filter); 
		
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(this.getPackageName() + DownloadApkReceiver.downloadApkAction);
		registerReceiver(downloadApkReceiver, filter2);

        // The data install task runs only on the first creation in the process.
        if (launchCount == 1) {
        	new DataInstallTask(this).execute();
        }
    }
    
    @Override
	public void onDestroy(){
    	// Unregisters both receivers registered in onCreate, pairing each registration with this
    	// call.
    	unregisterReceiver(apkUpdateReceiver);
    	unregisterReceiver(downloadApkReceiver);    	
    	
    	System.gc();
    	
    	super.onDestroy();
    }
    
    /**
     * onPause and onResume only pass through to the base class.
     */
    @Override
	public void onPause(){
    	super.onPause();
    }
    
    @Override
	public void onResume(){
    	super.onResume();
    }

	@Override
	public void onStart() {
		super.onStart();
		// The Flurry session opened here is closed in onStop, so each visible period is one
		// session.
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_api_key));
	}
  
    @Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}   
}
