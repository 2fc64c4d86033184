/*
 * Turns raw touch events on a view into swipe-left, swipe-right and click callbacks for subclasses
 * to override. The view follows the finger horizontally. A swipe fires once the view has moved
 * more than half its width from where it started, or more than a tenth within 100 ms of
 * touch-down, and the locked flag ignores further moves until the next touch-down. On release the
 * view snaps back, and a release within 2 px of the touch-down point counts as a click.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDismissTouchListener implements View.OnTouchListener {
    /**
     * Width at touch-down. The swipe thresholds are fractions of it, and ACTION_UP restores it
     * after a right drag.
     */
    private int viewWidth;
    private int lastRawX = 0, lastRawY = 0, downRawX = 0, downRawY = 0;

    private int startViewX = 0;

    /**
     * locked is set when a swipe fires so the rest of the gesture is ignored. movingLeft and
     * movingRight record which branch ran so that ACTION_UP knows what to undo.
     */
    private boolean locked = false,
            movingLeft = false, movingRight = false;

    @Override
    public boolean onTouch(View paramView, MotionEvent motionEvent) {

        // Raw screen coordinates are truncated to int and do not shift when the view itself is
        // moved.
        int cX = (int)motionEvent.getRawX();
        int cY = (int)motionEvent.getRawY();

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                viewWidth = paramView.getWidth();

                lastRawX = cX;
                lastRawY = cY;

                downRawX = cX;
                downRawY = cY;

                startViewX = (int)paramView.getX();
                locked = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!locked) {
                    int vX = (int)paramView.getX();
                    // Direction comes from the last x seen, and an unchanged x falls into the
                    // right branch.
                    if(lastRawX > cX) {
                        if(!movingLeft) {
                            movingLeft = true;
                        }

                        // While the view is narrower than at touch-down, a leftward move widens it
                        // by the distance moved instead of testing for a swipe.
                        if(paramView.getWidth() < viewWidth) {
                            paramView.getLayoutParams().width = paramView.getWidth() - (cX - lastRawX);
                            paramView.requestLayout();
                        }else if((startViewX - vX) > (viewWidth/2)){
                            //swipe left greater than 50 percent
                            locked = true;
                            // Displacement is the view's x before this event's move. With a width
                            // of 1000, a swipe fires after more than 500 px, or after more than
                            // 100 px within 100 ms.
                            onSwipeLeft();
                            return true;
                        }else if ((startViewX - vX) > (viewWidth/10) && (motionEvent.getEventTime() - motionEvent.getDownTime()) < 100) {
                            //swipe left within 100 ms
                            locked = true;
                            onSwipeLeft();
                            return true;
                        }

                        paramView.setX(paramView.getX() + (cX - lastRawX));

                    }else {
                        if(!movingRight) {
                            movingRight = true;
                        }

                        // This uses the absolute displacement, so a view already dragged far left
                        // can also fire onSwipeRight here.
                        if(Math.abs(startViewX-vX) > (viewWidth/2)){
                            //swipe right greater than 50 percent
                            locked = true;
                            onSwipeRight();
                            return true;
                        }else if (Math.abs(startViewX-vX) > (viewWidth/10) && (motionEvent.getEventTime() - motionEvent.getDownTime()) < 100) {
                            //swipe right within 100 ms
                            locked = true;
                            onSwipeRight();
                            return true;
                        }

                        paramView.setX(paramView.getX() + (cX - lastRawX));
                        paramView.requestLayout();
                    }

                    // Only x is tracked during moves, and lastRawY stays at its touch-down value.
                    lastRawX = cX;
                }

                break;
            case MotionEvent.ACTION_UP:
                if(movingLeft){
                    // On release the view snaps back to its x at touch-down.
                    paramView.setX(startViewX);

                    movingLeft = false;
                }

                if(movingRight){
                    paramView.setX(startViewX);

                    // A right drag also restores the width saved at touch-down.
                    paramView.getLayoutParams().width = viewWidth;
                    paramView.requestLayout();

                    movingRight = false;
                }

                // Down at (100, 200) and up at (102, 201) counts as a click, but up at (103, 200)
                // does not.
                if(Math.abs(downRawX - cX) > 2 || Math.abs(downRawY - cY) > 2) {
                    return true;
                }else {
                    onClick();
                }

                break;
        }

        // Returning true for every action keeps the rest of the gesture coming to this listener.
        return true;
    }

    /**
     * Empty hooks that subclasses override; they are called from inside onTouch.
     */
    public void onSwipeLeft() {}

    public void onSwipeRight() {}

    public void onClick() {}
}
