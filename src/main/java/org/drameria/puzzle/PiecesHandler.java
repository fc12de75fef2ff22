/*
 * Carries work from background threads onto the puzzle screen's thread. Message 1 redraws the
 * elapsed time, messages 2 and 3 start a new game with true or false, and message 4 returns to the
 * picture grid. The screen is held weakly, so messages that arrive after it is gone are dropped.
 */
package org.drameria.puzzle;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 拼图界面Handler，用于主线程处理异步线程的显示更新
 * 
 */
final class PiecesHandler extends Handler {
	WeakReference piecesRef;
	
	PiecesHandler(ActPieces ap) {
		piecesRef = new WeakReference(ap);
	}

	@Override
	public final void handleMessage(Message msg) {
		ActPieces pieces = (ActPieces)piecesRef.get();
		// The screen is gone: there is nothing left to update.
		if (pieces == null)
			return;
		switch (msg.what) {
		case 1:
			//更新计时显示
			String currTime = PuzzleUtils.formatTime(pieces.elapsedTime);
			pieces.timeView.setText(
					pieces.timeLabel + " " + currTime);
			break;
		case 2:
			pieces.startNewGame(true);
			break;
		case 3:
			pieces.startNewGame(false);
			break;
		case 4:
			pieces.goBackToGrid();
			break;
		default:
			break;
		}
	}
}
