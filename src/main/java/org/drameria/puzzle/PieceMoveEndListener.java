/*
 * Runs when the full-picture animation ends. It removes the picture view, releases the picture
 * bitmap if one is still held, and only then starts the puzzle timer, so timing begins once the
 * pieces are visible.
 */
package org.drameria.puzzle;

import android.view.animation.Animation;

/**
 * 拼图图片动画结束监听器
 *
 */
final class PieceMoveEndListener implements Animation.AnimationListener {
	final ActPieces pieces;
	
	PieceMoveEndListener(ActPieces ap) {
		pieces = ap;
	}

	@Override
	public final void onAnimationEnd(Animation anim) {
		pieces.rootLayout.removeViewInLayout(pieces.pieceImage);
		if (pieces.picBitmap != null && !pieces.picBitmap.isRecycled()) {
			//回收位图占用的内存
			pieces.pieceImage.setImageBitmap(null);
			pieces.picBitmap.recycle();
			pieces.clearPicBitmap();
		}
		pieces.setTimerRunning(true);
	}

	@Override
	public final void onAnimationRepeat(Animation a) {
	}

	@Override
	public final void onAnimationStart(Animation a) {
	}
}
