package org.drameria.puzzle;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.zip.ZipEntry;

import org.aa.puzzle.cars.R;
import org.drameria.database.ScoreDbHelper;
import org.drameria.puzzle.custom.CustomProperties;

/**
 * Background task run when a puzzle is finished. It reports the result off the UI thread, then
 * builds and shows the result popup on the UI thread.
 */
final class FinishedTask extends AsyncTask
{

    FinishedTask(ActPieces actpieces1)
    {
        super();
        activity = actpieces1;
    }

    /**
     * Saves progress and logs the finish event with its parameters. This runs on the worker thread
     * and always returns null.
     */
    private Void reportFinish()
    {
        activity.saveProgress();
        // The piece count prefixes the STEPS, TIME and HINT values so they group by puzzle size.
        // For example, 4 rows x 5 cols with 37 steps gives "20.37".
        int i = activity.rows * activity.cols;
        String s;
        // Custom pictures report the fixed code "CUSTOM" instead of the package code, so PICINDEX
        // reads like "CUSTOM.3".
        if(activity.isCustom)
            s = "CUSTOM";
        else
            s = MyApp.getPackageCode();
        HashMap hashmap = new HashMap();
        hashmap.put("ROWS*COLS", (new StringBuilder(String.valueOf(String.valueOf(activity.rows)))).append("*").append(String.valueOf(activity.cols)).toString());
        hashmap.put("STEPS", (new StringBuilder(String.valueOf(String.valueOf(i)))).append(".").append(String.valueOf(activity.steps)).toString());
        hashmap.put("TIME", (new StringBuilder(String.valueOf(String.valueOf(i)))).append(".").append(String.valueOf(activity.elapsedTime)).toString());
        hashmap.put("HINTEYE", (new StringBuilder(String.valueOf(String.valueOf(i)))).append(".").append(String.valueOf(activity.eyeTimes)).toString());
        hashmap.put("HINTMOVE", (new StringBuilder(String.valueOf(String.valueOf(i)))).append(".").append(String.valueOf(activity.moveTimes)).toString());
        hashmap.put("CODE", s);
        hashmap.put("PICINDEX", (new StringBuilder(String.valueOf(s))).append(".").append(String.valueOf(activity.picIndex)).toString());
        hashmap.put("SDKRELEASE", android.os.Build.VERSION.RELEASE);
        FlurryAgent.logEvent("PIECES.FINISHED", hashmap);
        try
        {
            // Holds the task for two seconds before onPostExecute shows the popup. An interrupt
            // only cuts the wait short.
            Thread.sleep(2000L);
        }
        catch (InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return reportFinish();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // Stays 0 unless the non-custom branch finds that the stored best time and steps both
        // equal this run.
        int i = 0;
        if(activity.pauseMenu != null && activity.pauseMenu.isShowing())
            activity.pauseMenu.dismiss();
        LayoutInflater layoutinflater = activity.getLayoutInflater();
        int j = R.layout.finished;
        View view = layoutinflater.inflate(j, null);
        // The popup is created once and then reused. Later finishes only swap in the newly
        // inflated content.
        if(activity.resultPopup == null)
        {
            // The popup fills the screen minus the ad height, e.g. 800 px tall with a 50 px ad
            // gives 750.
            int l = activity.app.displayMetrics.heightPixels - activity.app.getAdHeight();
            activity.resultPopup = new PopupWindow(view, activity.app.displayMetrics.widthPixels, l);
        } else
        {
            activity.resultPopup.setContentView(view);
        }
        int i1 = R.id.finishedBtnRetry;
        View view1 = view.findViewById(i1);
        ImageButton imagebutton = (ImageButton)view1;
        int j1 = R.id.finishedBtnNext;
        View view2 = view.findViewById(j1);
        ImageButton imagebutton1 = (ImageButton)view2;
        int k1 = R.id.finishedBtnWallpaper;
        View view3 = view.findViewById(k1);
        ImageButton imagebutton2 = (ImageButton)view3;
        int l1 = R.id.finishedShareBtn;
        View view4 = view.findViewById(l1);
        ImageButton imagebutton3 = (ImageButton)view4;
        int i2 = R.id.levelText;
        View view5 = view.findViewById(i2);
        TextView textview = (TextView)view5;
        int j2 = R.id.finishedPiecesValue;
        View view6 = view.findViewById(j2);
        TextView textview1 = (TextView)view6;
        int k2 = R.id.finishedPlayerTime;
        View view7 = view.findViewById(k2);
        TextView textview2 = (TextView)view7;
        int l2 = R.id.finishedPlayerSteps;
        View view8 = view.findViewById(l2);
        TextView textview3 = (TextView)view8;
        int i3 = R.id.finishedPlayer;
        View view9 = view.findViewById(i3);
        TextView textview4 = (TextView)view9;
        int j3 = R.id.finishedBestTime;
        View view10 = view.findViewById(j3);
        TextView textview5 = (TextView)view10;
        int k3 = R.id.finishedBestSteps;
        View view11 = view.findViewById(k3);
        TextView textview6 = (TextView)view11;
        int l3 = R.id.finishedBest;
        View view12 = view.findViewById(l3);
        TextView textview7 = (TextView)view12;
        Typeface typeface = MyApp.font;
        textview.setTypeface(typeface);
        Typeface typeface1 = MyApp.font;
        textview1.setTypeface(typeface1);
        Typeface typeface2 = MyApp.font;
        textview2.setTypeface(typeface2);
        Typeface typeface3 = MyApp.font;
        textview3.setTypeface(typeface3);
        Typeface typeface4 = MyApp.font;
        textview4.setTypeface(typeface4);
        Typeface typeface5 = MyApp.font;
        textview5.setTypeface(typeface5);
        Typeface typeface6 = MyApp.font;
        textview6.setTypeface(typeface6);
        Typeface typeface7 = MyApp.font;
        textview7.setTypeface(typeface7);
        String s = activity.getString(R.string.FINISHED_PIECES_LABEL);
        int k4 = activity.rows;
        int l4 = activity.cols;
        String s1 = (new StringBuilder(String.valueOf(s))).append(k4).append(" x ").append(l4).toString();
        textview1.setText(s1);
        Resources resources = activity.getResources();
        int i5 = R.string.finished_time;
        String s2 = resources.getString(i5);
        String s3 = (new StringBuilder(String.valueOf(s2))).append(PuzzleUtils.formatTime(activity.elapsedTime)).toString();
        textview2.setText(s3);
        Resources resources1 = activity.getResources();
        int j5 = R.string.finished_steps;
        String s4 = resources1.getString(j5);
        String s5 = (new StringBuilder(String.valueOf(s4))).append(activity.steps).toString();
        textview3.setText(s5);
        boolean flag;
        long l5;
        int j6;
        // For custom pictures, the share and wallpaper buttons and the level label are hidden (8
        // is View.GONE). The best score comes from CustomProperties instead of the score database.
        if(activity.isCustom)
        {
            imagebutton3.setVisibility(8);
            imagebutton2.setVisibility(8);
            textview.setVisibility(8);
            // Keys look like "bestscore.steps.<base name>.4.5". The current run is the default, so
            // a missing key makes the best equal this run.
            String s6 = (new StringBuilder("bestscore.steps.")).append(PuzzleUtils.getFileBaseName(activity.picDate)).append(".").append(activity.rows).append(".").append(activity.cols).toString();
            String s7 = String.valueOf(activity.steps);
            String s8 = CustomProperties.properties.getProperty(s6, s7);
            String s9 = (new StringBuilder("bestscore.time.")).append(PuzzleUtils.getFileBaseName(activity.picDate)).append(".").append(activity.rows).append(".").append(activity.cols).toString();
            String s10 = String.valueOf(activity.elapsedTime);
            // Stored values must be numeric, or parseLong and parseInt throw
            // NumberFormatException.
            l5 = Long.parseLong(CustomProperties.properties.getProperty(s9, s10));
            j6 = Integer.parseInt(s8);
            Resources resources5 = activity.getResources();
            String s15 = (new StringBuilder(String.valueOf(resources5.getString(R.string.finished_time)))).append(PuzzleUtils.formatTime(l5)).toString();
            textview5.setText(s15);
            Resources resources6 = activity.getResources();
            String s16 = (new StringBuilder(String.valueOf(resources6.getString(R.string.finished_steps)))).append(j6).toString();
            textview6.setText(s16);
            // This run counts as the best only when both time and steps match the stored values.
            flag = l5 == activity.elapsedTime && j6 == activity.steps;
        } else
        {
            // The level label is 1-based, so picIndex 0 out of 12 zip entries shows "1/12".
            String s11 = (new StringBuilder(String.valueOf(activity.picIndex + 1))).append("/").append(activity.app.getZipEntries().size()).toString();
            String s12 = (new StringBuilder(String.valueOf(activity.getString(R.string.FINISHED_LEVEL_LABEL)))).append(s11).toString();
            textview.setText(s12);
            ScoreDbHelper scoredbhelper = activity.dbHelper;
            // Integer.parseInt throws NumberFormatException if "lastplay.scoreid" is absent or not
            // a number.
            int i6 = Integer.parseInt(AppProperties.properties.getProperty("lastplay.scoreid"));
            ScoreRecord scorerecord = ScoreDbHelper.queryScoreRecord(i6, activity.database);
            Resources resources3 = activity.getResources();
            int j4 = R.string.finished_time;
            String s13 = (new StringBuilder(String.valueOf(resources3.getString(j4)))).append(PuzzleUtils.formatTime(scorerecord.bestTime)).toString();
            textview5.setText(s13);
            TextView textview8 = textview6;
            Resources resources4 = activity.getResources();
            int k5 = R.string.finished_steps;
            String s14 = (new StringBuilder(String.valueOf(resources4.getString(k5)))).append(scorerecord.bestSteps).toString();
            textview8.setText(s14);
            long l6 = scorerecord.bestTime;
            long l7 = activity.elapsedTime;
            // Both time and steps must equal the stored best for the player's own lines to be
            // hidden.
            if(l6 == l7)
            {
                int j7 = scorerecord.bestSteps;
                int k7 = activity.steps;
                if(j7 == k7)
                    i = 1;
            }
            flag = i != 0;
            // Share does nothing when createShareIntent returns null. Otherwise it opens a chooser
            // titled with the app name.
            imagebutton3.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    FlurryAgent.logEvent("APP.SHARE");
                    Intent intent = activity.app.createShareIntent(activity.picIndex);
                    if(intent != null)
                    {
                        ActPieces actpieces = activity;
                        ActPieces actpieces1 = activity;
                        int k = R.string.app_name;
                        String s4 = actpieces1.getString(k);
                        Intent intent1 = Intent.createChooser(intent, s4);
                        actpieces.startActivity(intent1);
                    }
                }

            }
);
            // Streams the picture at picIndex from the package zip into the wallpaper. Any failure
            // is only printed and no toast is shown.
            imagebutton2.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    try
                    {
                        java.io.BufferedInputStream bufferedinputstream = new java.io.BufferedInputStream(activity.app.openPackageZip().getInputStream((ZipEntry)activity.app.getZipEntries().get(activity.picIndex)));
                        activity.setWallpaper(bufferedinputstream);
                        bufferedinputstream.close();
                        ActPieces actpieces = activity;
                        int word0 = Toast.LENGTH_SHORT;
                        Toast toast = Toast.makeText(actpieces, "Successfully", word0);
                        int j = Gravity.CENTER;
                        short word1 = 0;
                        short word2 = 0;
                        toast.setGravity(j, word1, word2);
                        toast.show();
                        return;
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }

            }
);
        }
        // The player's own result is hidden when it equals the best score
        if(flag)
        {
            textview2.setVisibility(8);
            textview3.setVisibility(8);
            textview4.setVisibility(8);
        }
        // Retry posts message 2 to the activity's handler, which decides what a retry does.
        imagebutton.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                Handler handler = activity.handler;
                Message message = activity.handler.obtainMessage(2);
                handler.sendMessage(message);
            }

        }
);
        // Next posts message 3 to the same handler.
        imagebutton1.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                Handler handler = activity.handler;
                Message message = activity.handler.obtainMessage(3);
                handler.sendMessage(message);
            }

        }
);
        activity.resultPopup.showAsDropDown(view);
    }

    final ActPieces activity;
}
