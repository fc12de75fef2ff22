/*
 * Turns touches on the edit view into crop-rectangle moves and resizes by writing touch
 * coordinates into ActCusEditPic fields and calling its static helpers. Down records the first
 * finger both as the move offset and as the first span point; a one-finger move shifts the
 * rectangle and a two-finger move resizes it. When a finger lifts, the offset switches to the
 * remaining finger and applySizeDelta is called.
 */
package org.drameria.puzzle.custom;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for {@link ActCusEditPic} zoom action
 * 
 */
final class EditPicTouchListener implements View.OnTouchListener {

	final ActCusEditPic editPic;
	
	private EditPicTouchListener(ActCusEditPic editPic){
		this.editPic = editPic;
	}
	
	/**
	 * The byte argument is not read; it only selects this package-visible overload.
	 */
	EditPicTouchListener(ActCusEditPic editPic, byte unused){
		this(editPic);
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		
		switch(event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			editPic.offsetX = event.getX(event.getActionIndex());
			editPic.offsetY = event.getY(event.getActionIndex());
			editPic.firstTouchX = (int)event.getX(event.getActionIndex());
			editPic.firstTouchY = (int)event.getY(event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			// With three or more pointers a move does nothing.
			if(event.getPointerCount()==1){
				ActCusEditPic.moveCropRect(editPic, event);
			}
			else if(event.getPointerCount()==2){
				ActCusEditPic.resizeCropRect(editPic, event);
			}
			break;
		
		case MotionEvent.ACTION_POINTER_DOWN:

			// Index 1 records the second finger as secondTouch; index 0 replaces the start span
			// point.
			if(event.getActionIndex()==0){
				editPic.firstTouchX = (int)event.getX(event.getActionIndex());
				editPic.firstTouchY = (int)event.getY(event.getActionIndex());
			}
			else if(event.getActionIndex()==1){

				editPic.secondTouchX = (int)event.getX(event.getActionIndex());
				editPic.secondTouchY = (int)event.getY(event.getActionIndex());
			}
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			// Continue with the pointer that is still down
			if(event.getActionIndex()==0){
				editPic.offsetX = event.getX(1);
				editPic.offsetY = event.getY(1);
			}
			else if(event.getActionIndex()==1){
				editPic.offsetX = event.getX(0);
				editPic.offsetY = event.getY(0);
			}

			ActCusEditPic.applySizeDelta(editPic);
			break;
			
		default:
			break;
		}
		
		// Returning true keeps the view receiving the rest of each gesture.
		return true;
	}

}
