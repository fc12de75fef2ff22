/*
 * Runs after a puzzle in ActPieces is solved. Off the UI thread it saves progress, logs a Flurry
 * event with the size, steps, time and hint counts, then waits two seconds. On the UI thread it
 * fills a result popup with the player's score and the best score. Custom pictures take the best
 * score from CustomProperties; packaged pictures take it from the score database through
 * "lastplay.scoreid". The popup is created once and reused on later finishes. Its retry and next
 * buttons send messages 2 and 3 to the activity's handler.
 */
package org.drameria.puzzle;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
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

final class FinishedTask extends AsyncTask
{

    FinishedTask(ActPieces pieces)
    {
        super();
        activity = pieces;
    }

    /**
     * Runs on the worker thread. The whole method finishes before onPostExecute builds the popup.
     */
    private Void reportFinish()
    {
        activity.saveProgress();
        // Each metric is prefixed with the piece count so results group by puzzle size. For
        // example, a 4x5 puzzle solved in 37 steps logs STEPS as "20.37".
        int pieceCount = activity.rows * activity.cols;
        String code;
        // Custom pictures report "CUSTOM" in place of the package code. That code also prefixes
        // PICINDEX.
        if(activity.isCustom)
            code = "CUSTOM";
        else
            code = MyApp.getPackageCode();
        HashMap params = new HashMap();
        params.put("ROWS*COLS", activity.rows + "*" + activity.cols);
        params.put("STEPS", pieceCount + "." + activity.steps);
        params.put("TIME", pieceCount + "." + activity.elapsedTime);
        params.put("HINTEYE", pieceCount + "." + activity.eyeTimes);
        params.put("HINTMOVE", pieceCount + "." + activity.moveTimes);
        params.put("CODE", code);
        params.put("PICINDEX", code + "." + activity.picIndex);
        params.put("SDKRELEASE", android.os.Build.VERSION.RELEASE);
        FlurryAgent.logEvent("PIECES.FINISHED", params);
        try
        {
            // Holds the popup back for at least two seconds after the finish. An interruption only
            // prints its trace, and the task carries on.
            Thread.sleep(2000L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        // The result is always null; onPostExecute does not read it.
        return reportFinish();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // The pause menu is closed first so it is not left open alongside the result popup.
        if(activity.pauseMenu != null && activity.pauseMenu.isShowing())
            activity.pauseMenu.dismiss();
        View view = activity.getLayoutInflater().inflate(R.layout.finished, null);
        // On the first finish the popup is sized to the screen. Later finishes only swap in the
        // new content view, so they keep the size from the first creation.
        if(activity.resultPopup == null)
        {
            // Leaves room for the ad. For example, an 800 px tall screen with a 50 px ad gives a
            // 750 px popup.
            int height = activity.app.displayMetrics.heightPixels - activity.app.getAdHeight();
            activity.resultPopup = new PopupWindow(view, activity.app.displayMetrics.widthPixels, height);
        } else
        {
            activity.resultPopup.setContentView(view);
        }
        ImageButton retryButton = (ImageButton)view.findViewById(R.id.finishedBtnRetry);
        ImageButton nextButton = (ImageButton)view.findViewById(R.id.finishedBtnNext);
        ImageButton wallpaperButton = (ImageButton)view.findViewById(R.id.finishedBtnWallpaper);
        ImageButton shareButton = (ImageButton)view.findViewById(R.id.finishedShareBtn);
        TextView levelView = (TextView)view.findViewById(R.id.levelText);
        TextView piecesView = (TextView)view.findViewById(R.id.finishedPiecesValue);
        TextView playerTimeView = (TextView)view.findViewById(R.id.finishedPlayerTime);
        TextView playerStepsView = (TextView)view.findViewById(R.id.finishedPlayerSteps);
        TextView playerLabel = (TextView)view.findViewById(R.id.finishedPlayer);
        TextView bestTimeView = (TextView)view.findViewById(R.id.finishedBestTime);
        TextView bestStepsView = (TextView)view.findViewById(R.id.finishedBestSteps);
        TextView bestLabel = (TextView)view.findViewById(R.id.finishedBest);
        levelView.setTypeface(MyApp.font);
        piecesView.setTypeface(MyApp.font);
        playerTimeView.setTypeface(MyApp.font);
        playerStepsView.setTypeface(MyApp.font);
        playerLabel.setTypeface(MyApp.font);
        bestTimeView.setTypeface(MyApp.font);
        bestStepsView.setTypeface(MyApp.font);
        bestLabel.setTypeface(MyApp.font);
        piecesView.setText(activity.getString(R.string.FINISHED_PIECES_LABEL) + activity.rows + " x " + activity.cols);
        // elapsedTime is in seconds, which is what formatTime expects.
        playerTimeView.setText(activity.getResources().getString(R.string.finished_time) + PuzzleUtils.formatTime(activity.elapsedTime));
        playerStepsView.setText(activity.getResources().getString(R.string.finished_steps) + activity.steps);
        boolean isBest;
        long bestTime;
        int bestSteps;
        // For custom pictures, the share and wallpaper buttons and the level label are hidden.
        // The best score comes from CustomProperties instead of the score database.
        if(activity.isCustom)
        {
            shareButton.setVisibility(View.GONE);
            wallpaperButton.setVisibility(View.GONE);
            levelView.setVisibility(View.GONE);
            // The key combines the picture's base name with the size. For example,
            // ".../custom_123_cat.chr" at 4x5 gives "bestscore.steps.123_cat.4.5".
            String stepsKey = "bestscore.steps." + PuzzleUtils.getFileBaseName(activity.picPath) + "." + activity.rows + "." + activity.cols;
            // When no best is stored, the current steps serve as the default. That makes the
            // player's own run the best.
            String storedSteps = CustomProperties.properties.getProperty(stepsKey, String.valueOf(activity.steps));
            String timeKey = "bestscore.time." + PuzzleUtils.getFileBaseName(activity.picPath) + "." + activity.rows + "." + activity.cols;
            // The time key falls back the same way, to the current elapsed time. A stored value
            // that is not a number makes parseLong throw.
            bestTime = Long.parseLong(CustomProperties.properties.getProperty(timeKey, String.valueOf(activity.elapsedTime)));
            bestSteps = Integer.parseInt(storedSteps);
            bestTimeView.setText(activity.getResources().getString(R.string.finished_time) + PuzzleUtils.formatTime(bestTime));
            bestStepsView.setText(activity.getResources().getString(R.string.finished_steps) + bestSteps);
            // With no stored record, both defaults equal the current run, so isBest is true.
            isBest = bestTime == activity.elapsedTime && bestSteps == activity.steps;
        } else
        {
            // Shows the level 1-based against the number of packaged pictures. For example,
            // picIndex 2 with 30 zip entries gives "3/30".
            String level = (activity.picIndex + 1) + "/" + activity.app.getZipEntries().size();
            levelView.setText(activity.getString(R.string.FINISHED_LEVEL_LABEL) + level);
            // "lastplay.scoreid" must be stored as a number. If it is missing, parseInt receives
            // null and throws.
            int scoreId = Integer.parseInt(AppProperties.properties.getProperty("lastplay.scoreid"));
            // Expects a score record to exist for that id; its best time and steps are read
            // directly.
            ScoreRecord scoreRecord = ScoreDbHelper.queryScoreRecord(scoreId, activity.database);
            bestTimeView.setText(activity.getResources().getString(R.string.finished_time) + PuzzleUtils.formatTime(scoreRecord.bestTime));
            bestStepsView.setText(activity.getResources().getString(R.string.finished_steps) + scoreRecord.bestSteps);
            // Both time and steps must equal the stored best for the player's own lines to be
            // hidden.
            isBest = scoreRecord.bestTime == activity.elapsedTime && scoreRecord.bestSteps == activity.steps;
            // Sharing logs APP.SHARE and builds an intent for the current picture. When
            // createShareIntent returns null, the click does nothing.
            shareButton.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    FlurryAgent.logEvent("APP.SHARE");
                    Intent intent = activity.app.createShareIntent(activity.picIndex);
                    if(intent != null)
                    {
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
                    }
                }

            }
);
            wallpaperButton.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    try
                    {
                        // Reads the current picture's entry from the package zip and sets it as
                        // the wallpaper. Any failure only prints a stack trace, and no toast is
                        // shown.
                        java.io.BufferedInputStream bufferedinputstream = new java.io.BufferedInputStream(activity.app.openPackageZip().getInputStream((ZipEntry)activity.app.getZipEntries().get(activity.picIndex)));
                        activity.setWallpaper(bufferedinputstream);
                        bufferedinputstream.close();
                        Toast toast = Toast.makeText(activity, "Successfully", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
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
        if(isBest)
        {
            playerTimeView.setVisibility(View.GONE);
            playerStepsView.setVisibility(View.GONE);
            playerLabel.setVisibility(View.GONE);
        }
        // Retry and next only post messages 2 and 3. The activity's handler decides what each one
        // does.
        retryButton.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                activity.handler.sendMessage(activity.handler.obtainMessage(2));
            }

        }
);
        nextButton.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                activity.handler.sendMessage(activity.handler.obtainMessage(3));
            }

        }
);
        // Shows the popup anchored on its own freshly inflated content view.
        activity.resultPopup.showAsDropDown(view);
    }

    final ActPieces activity;
}
