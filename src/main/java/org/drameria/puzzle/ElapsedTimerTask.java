/*
 * Ticks the puzzle's elapsed seconds on the timer thread and asks PiecesHandler to redraw the
 * time. The count is capped at 23:59:59 (86399 seconds); on reaching the cap it stops the timer
 * instead of counting.
 */
package org.drameria.puzzle;

import java.util.TimerTask;

/**
 * 定时计时器任务
 * 
 */
final class ElapsedTimerTask extends TimerTask {
	final ActPieces pieces;

	ElapsedTimerTask(ActPieces ap) {
		pieces = ap;
	}

	@Override
	public final void run() {
		if (pieces.elapsedTime >= 23 * 60 * 60 + 59 * 60 + 59) {
			pieces.elapsedTime = 23 * 60 * 60 + 59 * 60 + 59;
			pieces.setTimerRunning(false);
		} else {
			pieces.elapsedTime++;
			pieces.handler.sendMessage(pieces.handler
					.obtainMessage(1));
		}
	}
}
