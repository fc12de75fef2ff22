/*
 * Edits the puzzle grid size and the music, sound and fullscreen options, which are kept in
 * AppProperties.properties. onCreate reads the stored values into fields, reflects them in seek
 * bars, buttons and a checkbox, and attaches listeners that change those fields. Only the save
 * button writes the fields back to the properties and calls MyApp.saveSettings. Save, the back
 * button and the system back key all return to ActMain and finish this activity.
 */
package org.drameria.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.aa.puzzle.cars.R;

public class ActSettings extends Activity {
	private static final String TAG = ActSettings.class.getName();

	/**
	 * Static, so code outside this instance, such as the seek listeners given this activity, can
	 * reach them; save writes whatever values they hold at click time.
	 */
	static int rows;
	static int cols;
	boolean musicOn;
	boolean soundOn;

	SettingsHandler helper;
	TextView piecesValueText;
	CheckBox fullscreenCheckBox;
	ImageButton musicButton;
	ImageButton soundButton;
	MyApp app;
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(ActSettings.this, ActMain.class);
		startActivity(intent);
		ActSettings.this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		app = (MyApp) this.getApplicationContext();

		// Unlike the other settings these have no default, so a missing or non-numeric value makes
		// parseInt throw here.
		rows = Integer.parseInt(AppProperties.properties.getProperty("setting.rows"));
		cols = Integer.parseInt(AppProperties.properties.getProperty("setting.cols"));
		// Default true; any stored text other than "true", ignoring case, turns the option off.
		musicOn = Boolean.parseBoolean(AppProperties.properties.getProperty("setting.music", String.valueOf(true)));
		soundOn = Boolean.parseBoolean(AppProperties.properties.getProperty("setting.sound", String.valueOf(true)));

		TextView pieceslabelText = (TextView) findViewById(R.id.piecesLabelTextView);
		pieceslabelText.setTypeface(MyApp.font);
		piecesValueText = (TextView) findViewById(R.id.piecesValueTextView);
		piecesValueText.setTypeface(MyApp.font);
		((TextView) findViewById(R.id.rowsTextView)).setTypeface(MyApp.font);
		((TextView) findViewById(R.id.colsTextView)).setTypeface(MyApp.font);
		((TextView) findViewById(R.id.colsTemp)).setTypeface(MyApp.font);
		ImageButton saveButton = (ImageButton) findViewById(R.id.settingsSave);
		ImageButton backButton = (ImageButton) findViewById(R.id.settingsBack);

		boolean fullscreenOn = Boolean.parseBoolean(AppProperties.properties.getProperty("setting.fullscreen", String.valueOf(true)));
		fullscreenCheckBox = (CheckBox) findViewById(R.id.settingsCheckboxFullscreen);
		fullscreenCheckBox.setChecked(fullscreenOn);
		fullscreenCheckBox.setTypeface(MyApp.font);

		SeekBar colsSeekBar = (SeekBar) findViewById(R.id.colsSeekBar);
		SeekBar rowsSeekBar = (SeekBar) findViewById(R.id.rowsSeekBar);
		musicButton = (ImageButton) findViewById(R.id.settingsBtnMusic);
		soundButton = (ImageButton) findViewById(R.id.settingsBtnSound);
		if (musicOn) {
			musicButton.setImageResource(R.drawable.btn_music_on);
		} else {
			musicButton.setImageResource(R.drawable.btn_music_off);
		}
		if (soundOn) {
			soundButton.setImageResource(R.drawable.btn_sound_on);
		} else {
			soundButton.setImageResource(R.drawable.btn_sound_off);
		}

		// The seek bar offset differs by mode: in adult mode a stored 6 columns gives progress 2
		// of 4, otherwise progress 3 of 5.
		if (app.isAdultMode()) {
			colsSeekBar.setMax(4);
			rowsSeekBar.setMax(4);
			colsSeekBar.setProgress(cols - 4);
			rowsSeekBar.setProgress(rows - 5);
		} else {
			colsSeekBar.setMax(5);
			rowsSeekBar.setMax(5);
			colsSeekBar.setProgress(cols - 3);
			rowsSeekBar.setProgress(rows - 4);
		}

		colsSeekBar.setOnSeekBarChangeListener(new ColsSeekListener(this));
		rowsSeekBar.setOnSeekBarChangeListener(new RowsSeekListener(this));
		// Initial label from the stored values, for example "5 x 4".
		piecesValueText.setText(new StringBuilder().append(rows).append(" x ").append(cols).toString());

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The toggles only flip fields; nothing is written until this handler runs, so
				// leaving by back or the back button discards changes.
				AppProperties.properties.setProperty("setting.cols", String.valueOf(cols));
				AppProperties.properties.setProperty("setting.rows", String.valueOf(rows));
				AppProperties.properties.setProperty("setting.music", String.valueOf(musicOn));
				AppProperties.properties.setProperty("setting.sound", String.valueOf(soundOn));
				AppProperties.properties.setProperty("setting.fullscreen", String.valueOf(fullscreenCheckBox.isChecked()));
				((MyApp)ActSettings.this.getApplicationContext()).saveSettings();

				Intent intent = new Intent();
				intent.setClass(ActSettings.this, ActMain.class);
				startActivity(intent);
				ActSettings.this.finish();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActSettings.this, ActMain.class);
				startActivity(intent);
				ActSettings.this.finish();
			}
		});
		musicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Changes only the field and the icon; playback is not touched here.
				musicOn = !musicOn;
				if (musicOn) {
					musicButton.setImageResource(R.drawable.btn_music_on);
				} else {
					musicButton.setImageResource(R.drawable.btn_music_off);
				}
			}
		});
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Same toggle pattern as music, saved only by the save button.
				soundOn = !soundOn;
				if (soundOn) {
					soundButton.setImageResource(R.drawable.btn_sound_on);
				} else {
					soundButton.setImageResource(R.drawable.btn_sound_off);
				}
			}
		});
		helper = new SettingsHandler(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
}
