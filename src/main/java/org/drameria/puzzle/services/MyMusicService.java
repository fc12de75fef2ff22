/*
 * Plays looping music while the service is started. The player is made once in onCreate, started
 * on every start command and stopped in onDestroy. Each of these checks for a null player, so a
 * missing player leaves the service silent.
 */
package org.drameria.puzzle.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import org.aa.puzzle.cars.R;

/**
 * Background music of the game screen: loops R.raw.music while started; stops and releases the
 * player when stopped.
 */
public class MyMusicService extends Service {

	/**
	 * Null when the music could not be opened (MediaPlayer.create returns null then).
	 */
	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = MediaPlayer.create(this, R.raw.music);
		if (player != null) {
			player.setLooping(true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (player != null) {
			player.start();
		}
		// START_NOT_STICKY means that if the process is killed, the music does not restart until
		// the service is started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.stop();
			player.release();
		}
		super.onDestroy();
	}
}
