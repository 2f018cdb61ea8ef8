/*
 * Turns horizontal touch drags into movement of two panels, a middle and a right one, that slide
 * over a left column, and moves them with animations. Each panel's translationX runs from 0 (open)
 * to panelWidth (closed). The two touch listeners share pointer state: activePointer,
 * pendingPointers, the start positions, dragging and currentAnimator. They move panels through
 * slidePanel, and on release they snap through releasePanel or run prebuilt animators; show, hide
 * and clearBackground reuse those same animators. attachActivity must run first, since it finds
 * the views, computes panelWidth and builds the four animators every other method uses.
 * updateBackgrounds crops one wallpaper at each panel's position so the panel backgrounds stay
 * aligned with the content behind them.
 */
package com.garmerex.android.squeezectrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class SlidingPanelController implements PanelController {

	/**
	 * Overlay views whose alpha setElevation sets directly.
	 */
	private View middleScreen, rightScreen;
	
	private Resources resources;
	ViewListener listener = null;
	private Bitmap wallpaper;
	
	private float density;
	/**
	 * Translation of a fully closed panel; 0 is fully open. Computed in attachActivity as half of
	 * the display width less 50dp.
	 */
	int panelWidth;
	/**
	 * Once a drag moves more than this (5dp), dragging is set, so the release snaps the panel
	 * instead of counting as a button tap.
	 */
	private float dragThreshold;

	RelativeLayout
	middlePanel, 
	rightPanel;
	private RelativeLayout rightContent;
	private View 
	leftHeader,
	middleHeader,
	rightHeader;
	private ImageView
	middleBackground, 
	rightBackground;
	/**
	 * Converts view pixels to wallpaper pixels for crops. It stays 1 unless setBackgroundImage
	 * finds the wallpaper narrower or shorter than the content.
	 */
	private float bitmapScale = 1f;
	/**
	 * Vertical band of the wallpaper used by every crop. A cropHeight of 0 means no crop is
	 * computed yet, and updateBackgrounds then retries setBackgroundImage.
	 */
	private int cropTop = 0, cropHeight = 0;
	ObjectAnimator 
	middleHideAnimator, 
	middleShowAnimator, 
	rightHideAnimator, 
	rightShowAnimator;
	/**
	 * Set that is running now, if any. New gestures and button taps cancel it, and
	 * animatorListener sets it back to null when a panel animation ends.
	 */
	AnimatorSet currentAnimator = null;
	
	/**
	 * Id of the finger that drives the drag; INVALID_POINTER_ID (negative) means no gesture is in
	 * progress.
	 */
	int activePointer = MotionEvent.INVALID_POINTER_ID;
	boolean dragging = false, rightAnimating = false;
	/**
	 * Panel translations and finger positions captured at the first down. Drag offsets are
	 * measured in raw screen X, so moving the panel under the finger does not shift the reference
	 * point.
	 */
	float middleStartX, rightStartX, downX, downRawX, dragOffset;
	TimeInterpolator 
	accelerateInterpolator = new AccelerateInterpolator(), 
	decelerateInterpolator = new DecelerateInterpolator(), 
	accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	/**
	 * Other fingers that are down, keyed by pointer id with {x, equivalent raw down x}. The sorted
	 * map lets firstEntry hand the drag to the lowest remaining id.
	 */
	ConcurrentSkipListMap<Integer, float[]> pendingPointers = new ConcurrentSkipListMap<Integer, float[]>();
	
	/**
	 * Handle pointer events for middle panel.
	 */
	private View.OnTouchListener middleTouchListener = new View.OnTouchListener() { 
		@Override
		public final boolean onTouch(final View view, final MotionEvent event) {
			// For ACTION_MOVE the action index is 0, so pointerId is the id of the event's first
			// pointer, and moves are applied only while that is the active pointer.
			final int pointerIndex = event.getActionIndex(), pointerId = event.getPointerId(pointerIndex);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// While the right panel animates, downs on the middle panel are not tracked, so no
				// drag can start there.
				if (!rightAnimating) {
					trackPointer(event);
					// Returning true consumes the down so later events reach this listener.
					// Buttons fall through to return false so their own press handling still runs.
					if (!(view instanceof ImageButton)) return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (activePointer == pointerId) {
					dragOffset = event.getRawX() - downRawX;
					slidePanel(dragOffset, middleStartX, middlePanel);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (activePointer == pointerId) {
					// Another finger is still down, so it takes over with its stored coordinates
					// and the drag continues without a release.
					if (!pendingPointers.isEmpty()) {
						final Map.Entry<Integer, float[]> pendingPointer = pendingPointers.firstEntry();
						final float coords[] = pendingPointer.getValue(); 
						downX = coords[0];
						downRawX = coords[1];
						activePointer = pendingPointer.getKey();
						pendingPointers.remove(activePointer);
						return true;
					}
					if (dragging) {
						releasePanel(event, middleStartX, middlePanel);
					}
					else if (view instanceof ImageButton) { // clicked header button
						if (currentAnimator != null) currentAnimator.cancel();
						currentAnimator = new AnimatorSet();
						// A tap on the header button toggles by halfway point. With panelWidth
						// 500, translation 200 is below 250, so the panel closes; at 300 it opens.
						if (middlePanel.getTranslationX() < panelWidth / 2) {
							middleHideAnimator.setDuration(300).setInterpolator(accelerateDecelerateInterpolator);
							currentAnimator.play(middleHideAnimator);
						}
						else {
							middleShowAnimator.setDuration(300).setInterpolator(accelerateDecelerateInterpolator);
							currentAnimator.play(middleShowAnimator);
						}
						currentAnimator.start();
					}
					activePointer = MotionEvent.INVALID_POINTER_ID;
				}
				else {
					pendingPointers.remove(pointerId);
				}
				// Buttons get false so their normal click handling also sees the up.
				return !(view instanceof ImageButton);
			}
			return false;
		} 
	};
	
	/**
	 * Handle pointer events for right panel.
	 */
	private View.OnTouchListener rightTouchListener = new View.OnTouchListener() { 
		@Override
		public final boolean onTouch(final View view, final MotionEvent event) {
			final int pointerIndex = event.getActionIndex(), pointerId = event.getPointerId(pointerIndex);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Unlike the middle listener, downs here are tracked even while the right panel
				// animates; trackPointer then cancels that animation.
				trackPointer(event);
				return !(view instanceof ImageButton);
			case MotionEvent.ACTION_MOVE:
				if (activePointer == pointerId) {
					dragOffset = event.getRawX() - downRawX;
					final float middleTranslation = middlePanel.getTranslationX();
					// While the middle panel is not fully open, the drag moves the middle panel.
					// The right panel's own movement since the down is subtracted from the offset
					// so it is not counted twice.
					if (middleTranslation > 0) {
						slidePanel(dragOffset - rightPanel.getTranslationX() + rightStartX, middleStartX, middlePanel);
					}
					else {
						// With the middle panel open, the drag moves the right panel first, and
						// any offset past its limit spills over to the middle panel. Example with
						// panelWidth 500, right starting at 400, middle at 0 and a drag of +300:
						// right clamps at 500, 200 is left over, and middle moves to 200.
						final float rightOfset = slidePanel(dragOffset - middleTranslation + middleStartX, rightStartX, rightPanel);
						if (rightOfset > 0) {
							slidePanel(rightOfset + middleTranslation - middleStartX, middleStartX, middlePanel);
						}
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (activePointer == pointerId) {
					if (!pendingPointers.isEmpty()) {
						final Map.Entry<Integer, float[]> pendingPointer = pendingPointers.firstEntry();
						final float coords[] = pendingPointer.getValue(); 
						downX = coords[0];
						downRawX = coords[1];
						activePointer = pendingPointer.getKey();
						pendingPointers.remove(activePointer);
						return true;
					}
					if (dragging) {
						// A drag snaps whichever panel was moving: the middle one if it is not
						// fully open, otherwise the right one.
						if (middlePanel.getTranslationX() > 0) {
							releasePanel(event, middleStartX, middlePanel);
						}
						else {
							releasePanel(event, rightStartX, rightPanel);
						}
					}
					else if (view instanceof ImageButton) { // clicked header button
						if (currentAnimator != null) currentAnimator.cancel();
						currentAnimator = new AnimatorSet();

						// When the middle panel is not fully open, a tap opens the middle panel
						// and then the right one, one after the other.
						if (middlePanel.getTranslationX() > 0) { // in the left column
							middleShowAnimator.setDuration(250).setInterpolator(accelerateInterpolator);
							rightShowAnimator.setDuration(250).setInterpolator(decelerateInterpolator);
							currentAnimator.play(rightShowAnimator).after(middleShowAnimator);
						}
						else {
							if (rightPanel.getTranslationX() < panelWidth / 2) {
								rightHideAnimator.setDuration(300).setInterpolator(accelerateDecelerateInterpolator);
								currentAnimator.play(rightHideAnimator);
							}
							else {
								rightShowAnimator.setDuration(300).setInterpolator(accelerateDecelerateInterpolator);
								currentAnimator.play(rightShowAnimator);
							}
						}
						currentAnimator.start();
					}
					activePointer = MotionEvent.INVALID_POINTER_ID;
				}
				else {
					pendingPointers.remove(pointerId);
				}
				return !(view instanceof ImageButton);
			}
			return false;
		} 
	};
	
	/**
	 * Shared by the four prebuilt animators and by every release animator, so the target is always
	 * an ObjectAnimator on a panel. At the end it clears currentAnimator, refreshes the background
	 * crops and reports the panel to the listener.
	 */
	private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public final void onAnimationEnd(Animator animator) {
            currentAnimator = null;
            RelativeLayout view = (RelativeLayout)((ObjectAnimator)animator).getTarget();
            if (view != null && view.equals(rightPanel)) rightAnimating = false;
			updateBackgrounds();
			if (listener!=null) listener.onViewClick(view);
        }
        @Override
        public final void onAnimationStart(Animator animator) {
            RelativeLayout view = (RelativeLayout)((ObjectAnimator)animator).getTarget();
            // rightAnimating is true only while an animation on the right panel runs; the middle
            // listener checks it before tracking downs.
            if (view != null) rightAnimating = view.equals(rightPanel);
        }
    };

	/**
	 * Update panel location taking into account directional limits and drag threshold.
	 * 
	 * @param dragOffset how much to move panel
	 * @param startX initial X coordinate for the panel
	 * @param panel which panel to move
	 * @return remaining pixels after reaching left or right limit
	 * 
	 */
	private float slidePanel(final float dragOffset, final float startX, final View panel) {
		// Once set, dragging stays true until releasePanel clears it, even if the finger comes
		// back near its start.
		if (Math.abs(dragOffset) > dragThreshold) dragging = true;
		
		float newX = dragOffset + startX;
		if (newX < 0) newX = 0;
		else if (newX > panelWidth) newX = panelWidth;
		panel.setTranslationX(newX);

		// Returns the part of the offset the clamp removed. Start 400, offset +300, panelWidth
		// 500: newX 500, returns 200. Start 100, offset -300: newX 0, returns -200. Zero means the
		// panel is still within its limits.
		return dragOffset - (newX - startX);
	}
	
	/**
	 * Keep track of pointer host information updating active and pending pointers. 
	 * 
	 * @param event input MotionEvent.
	 */
	private void trackPointer(final MotionEvent event) {
		final int pointerIndex = event.getActionIndex();
		
		// First finger: stop any running animation so the panel stays where it is, and record the
		// start positions used by every later move.
		if (activePointer < 0) {
			if (currentAnimator != null) currentAnimator.cancel();
			activePointer = event.getPointerId(pointerIndex);
			downRawX = event.getRawX();
			downX = event.getX(pointerIndex);
			middleStartX = middlePanel.getTranslationX();
			rightStartX = rightPanel.getTranslationX();
		} else {
			final int eventPointerId = event.getPointerId(pointerIndex);
			final float x = event.getX(pointerIndex);
			// A finger with a lower id takes over, and the old active finger is parked. downRawX
			// is shifted by the x gap so the drag offset stays continuous. Example: downX 100,
			// downRawX 150, new x 60 gives downRawX 110.
			if (eventPointerId < activePointer) {
				pendingPointers.put(activePointer, new float[] {downX, downRawX});
				activePointer = eventPointerId;
				downRawX += (x - downX);
				downX = x;
			}
			else {
				// The stored raw value is where this finger would have gone down, so a later
				// handoff keeps the offset unchanged.
				pendingPointers.put(eventPointerId, new float[] {x, downRawX + (x - downX)});
			}
		}
	}

	/**
	 * Release panel either animating it to best position or clicking it.
	 * 
	 * @param event input MotionEvent.
	 */
	private void releasePanel(final MotionEvent event, final float startX, final View panel) {
		// The panel snaps fully open or closed if it moved more than 20dp or started partly open;
		// otherwise it returns to its start. The sign of the move picks the side. With density 2,
		// start 0 and end 30, the move is below 40, so the target is 0; an end of 60 targets
		// panelWidth.
		final float endX = panel.getTranslationX(),
					goal = endX - startX,
					targetX = 
						((Math.abs(goal) > (density * 20)) || (startX > 0 && startX < panelWidth)) ? 
								(goal > 0 ? panelWidth : 0) : startX;
		
		if (endX != targetX) { // end point is different than origin, need animation
			final ObjectAnimator releaseAnimator = 
					ObjectAnimator.ofFloat(panel, "translationX", targetX);
			releaseAnimator.addListener(animatorListener);
			
			// The finger speed over the gesture, in pixels per millisecond, sets the duration,
			// capped at 300ms. A move of 200px over 100ms gives 2 px/ms, so 300px left to travel
			// takes 150ms.
			final float velocity = Math.abs(goal) / (float)(event.getEventTime() - event.getDownTime());
			final int duration = (int)(Math.abs(targetX - endX) / velocity );
			releaseAnimator.setDuration(duration > 300 ? 300 : duration).setInterpolator(decelerateInterpolator);
			
			currentAnimator = new AnimatorSet();
			currentAnimator.play(releaseAnimator);

			currentAnimator.start();
		}
		else {
			// No animation is needed, so this does directly what animatorListener would do at the
			// end.
			updateBackgrounds();
			if (listener!=null) listener.onViewClick(panel);
		}
		dragging = false;
	}
	
	/**
	 * Update background portions making sure they align with parent views and respond to floating panels.
	 */
	final void updateBackgrounds() {
		// rightLeft is the right panel's left edge within rightContent, the sum of both
		// translations. With content 1000, middle at 0 and right at 300, the right background
		// starts at 300 and is 700 wide.
		final int leftShift = (int)middlePanel.getTranslationX(),
				  rightShift = (int)rightPanel.getTranslationX(),
				  expanded = rightContent.getWidth(),
				  rightLeft = leftShift + rightShift,
				  rightWidth = expanded - rightLeft;
		
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightBackground.getLayoutParams();
		params.width = rightWidth;
		rightBackground.setLayoutParams(params);
		// Without a wallpaper only the right background's width is updated.
		if (wallpaper == null) return;
		// A wallpaper set before rightContent had a size has no crop yet; it is computed now.
		if (cropHeight == 0) {
			setBackgroundImage(wallpaper);
			return;
		}
		middleBackground.invalidate();
		rightBackground.invalidate();
		// Each panel shows the wallpaper cut at its own position, in wallpaper pixels through
		// bitmapScale, so it lines up with the uncut wallpaper behind rightContent.
		middleBackground.setImageBitmap(Bitmap.createBitmap(wallpaper, 
				(int)(leftShift * bitmapScale), 
				cropTop, 
				(int)(panelWidth * bitmapScale), 
				cropHeight));
		rightBackground.setImageBitmap(Bitmap.createBitmap(wallpaper, 
				(int)(rightLeft * bitmapScale),
				cropTop,
				(int)(rightWidth * bitmapScale), 
				cropHeight));
	}

	@Override
	public final void setElevation(float elevation) {
		// Elevation is used directly as View alpha, which ranges from 0 to 1.
		middleScreen.setAlpha(elevation);
		rightScreen.setAlpha(elevation);
	}
	/**
	 * Locate views and apply geometry
	 * 
	 * @param activity parent activity
	 */
	@Override
	public final void attachActivity(final Activity activity) {
		final RelativeLayout leftPanel = (RelativeLayout)activity.findViewById(R.id.left_panel);
		middlePanel = (RelativeLayout)activity.findViewById(R.id.middle_panel); 
		rightPanel = (RelativeLayout)activity.findViewById(R.id.right_panel);
		rightContent = (RelativeLayout)activity.findViewById(R.id.right_content);
		middleBackground = (ImageView)activity.findViewById(R.id.middle_background);
		rightBackground = (ImageView)activity.findViewById(R.id.right_background);
		middleScreen = activity.findViewById(R.id.middle_screen);
		rightScreen = activity.findViewById(R.id.right_screen);
		leftHeader = activity.findViewById(R.id.left_header);
		middleHeader = activity.findViewById(R.id.middle_header);
		rightHeader = activity.findViewById(R.id.right_header);
		resources = activity.getResources();
		
		Point size = new Point();
		((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		final int displayWidth = size.x, displayHeight = size.y;
		density = SqueezeCtrl.density;
		dragThreshold = density * 5;
		// Two panels share the display width less 50dp. A display 1080 wide at density 3 gives
		// (1080 - 150) / 2 = 465.
		panelWidth = (int)((displayWidth - (50 * density)) / 2);
		// A nonzero cropHeight lets updateBackgrounds use the crop until setBackgroundImage
		// computes the real one.
		cropHeight = displayHeight;

		RelativeLayout.LayoutParams params = 
				(RelativeLayout.LayoutParams)leftPanel.getLayoutParams();
		params.width = panelWidth;
		leftPanel.setLayoutParams(params);
		
		// The middle panel is pulled left by the shadow's width through a negative margin.
		final int offset = ((RelativeLayout.LayoutParams)activity.findViewById(R.id.middle_shadow).getLayoutParams()).width;
		params = (RelativeLayout.LayoutParams) middlePanel.getLayoutParams();
		params.leftMargin = - offset;
		middlePanel.setLayoutParams(params);
		// Both panels start closed at panelWidth, the state isShowing reports as true.
		middlePanel.setTranslationX(panelWidth);
		
		final RelativeLayout middleContent = (RelativeLayout)activity.findViewById(R.id.middle_content);
		params = (RelativeLayout.LayoutParams) middleContent.getLayoutParams();
		params.width = panelWidth;
		middleContent.setLayoutParams(params);
		
		rightPanel.setTranslationX(panelWidth);
		
		// Four reusable animators with fixed targets: closed at panelWidth, open at 0. Each caller
		// sets the duration and interpolator before use.
		middleHideAnimator = ObjectAnimator.ofFloat(middlePanel, "translationX", panelWidth).setDuration(500);
		middleHideAnimator.addListener(animatorListener); 
		
		middleShowAnimator = ObjectAnimator.ofFloat(middlePanel, "translationX", 0).setDuration(500);
		middleShowAnimator.addListener(animatorListener);
		
		rightHideAnimator = ObjectAnimator.ofFloat(rightPanel, "translationX", panelWidth).setDuration(500);
		rightHideAnimator.addListener(animatorListener);
		
		rightShowAnimator = ObjectAnimator.ofFloat(rightPanel, "translationX", 0).setDuration(500);
		rightShowAnimator.addListener(animatorListener);

		// Content areas and header buttons share a listener, so a drag can start on either; the
		// listeners tell buttons apart with instanceof.
		middleContent.setOnTouchListener(middleTouchListener);
		rightContent.setOnTouchListener(rightTouchListener);
		
		((ImageButton)activity.findViewById(R.id.middle_button)).setOnTouchListener(middleTouchListener);
		((ImageButton)activity.findViewById(R.id.right_button)).setOnTouchListener(rightTouchListener);
	}

	@Override
	public final void setBackgroundImage(Bitmap wallpaper) {
		this.wallpaper = wallpaper;
		// Runs only once rightContent has been laid out. Before that its size is 0 and the crop
		// cannot be computed, so the next updateBackgrounds() computes it.
		if (rightContent.getHeight() > 0) {
			// Scale first follows the width: a wallpaper 640 wide behind content 1280 wide gives
			// 0.5.
			bitmapScale = 1f;
			if (
					this.wallpaper.getWidth() < rightContent.getWidth()
			) {
				bitmapScale = this.wallpaper.getWidth() / (float)rightContent.getWidth();
			}
			if (this.wallpaper.getHeight() < rightContent.getHeight() * bitmapScale) {
				// A wallpaper too short for the content at that scale is scaled by its height
				// instead, so the crop stays inside it: 1280x400 behind content 1280x800 gives 0.5.
				bitmapScale = this.wallpaper.getHeight() / (float)rightContent.getHeight();
			}
			// cropHeight is the content height in wallpaper pixels.
			cropHeight = (int) (rightContent.getHeight() * bitmapScale);
			// Centres the band vertically: this equals (wallpaperHeight - contentHeight * scale) /
			// 2. A wallpaper 1280x1000 behind content 1280x800 at scale 1 gives cropTop 100 and
			// cropHeight 800.
			cropTop = (int)(
					(wallpaper.getHeight() / bitmapScale - rightContent.getHeight()) / 2 * bitmapScale
					);
			// setBackground exists only from API 16; older releases use the deprecated
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // API < 16
				rightContent.setBackgroundDrawable(new BitmapDrawable(resources, Bitmap.createBitmap(wallpaper, 
						0,
						cropTop,
						wallpaper.getWidth(), 
						cropHeight)));
			} 
			else {
				rightContent.setBackground(new BitmapDrawable(resources, Bitmap.createBitmap(wallpaper, 
						0,
						cropTop,
						wallpaper.getWidth(), 
						cropHeight)));
			}
			// Re-crops the panel backgrounds with the new scale and band.
			updateBackgrounds();
		}
		else cropHeight = 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void setBackgroundDrawable(Drawable drawable) {
		// All three headers get the same drawable instance.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // API < 16
			leftHeader.setBackgroundDrawable(drawable);
			middleHeader.setBackgroundDrawable(drawable);
			rightHeader.setBackgroundDrawable(drawable);
		}
		else {
			leftHeader.setBackground(drawable);
			middleHeader.setBackground(drawable);
			rightHeader.setBackground(drawable);
		}
	}

	@Override
	public final void setListener(ViewListener listener) {
		this.listener = listener;
	}

	@Override
	public final void clearBackground() {
		// Closes at most one panel: the right one if it is not fully closed, otherwise the middle
		// one.
		if (currentAnimator != null) currentAnimator.cancel();
		ObjectAnimator hideAnimator = null;
		if (rightPanel.getTranslationX() < panelWidth) {
			hideAnimator = rightHideAnimator.setDuration(300);
		}
		else if (middlePanel.getTranslationX() < panelWidth) {
			hideAnimator = middleHideAnimator.setDuration(300);
		}
		if (hideAnimator != null) {
			hideAnimator.setInterpolator(accelerateDecelerateInterpolator);
			currentAnimator = new AnimatorSet();
			currentAnimator.play(hideAnimator);
			currentAnimator.start();
		}
		// Drops any gesture in progress so later moves do not drag a panel that is animating.
		activePointer = MotionEvent.INVALID_POINTER_ID;
		pendingPointers.clear();
	}
	
	@Override
	public final boolean isShowing() {
		// True only when both panels sit exactly at panelWidth.
		return rightPanel.getTranslationX() == panelWidth && middlePanel.getTranslationX() == panelWidth;
	}
	
	@Override
	public final void hide() {
		// end() jumps a running set to its final values, so the translations read below are
		// settled.
		if (currentAnimator != null) currentAnimator.end();
		
		final ObjectAnimator
		hideRight = rightPanel.getTranslationX() < panelWidth ? rightHideAnimator : null, 
				hideMiddle = middlePanel.getTranslationX() < panelWidth ? middleHideAnimator : null;
				
		if (hideRight != null || hideMiddle != null) {
			currentAnimator = new AnimatorSet();
			
			// With both panels open, the right one closes first and the middle one follows.
			if (hideRight != null && hideMiddle != null) {
				hideRight.setDuration(250).setInterpolator(accelerateInterpolator);
				hideMiddle.setDuration(250).setInterpolator(decelerateInterpolator);
				currentAnimator.play(hideMiddle).after(hideRight);
			}
			else if (hideRight != null) {
				hideRight.setDuration(300).setInterpolator(accelerateDecelerateInterpolator);
				currentAnimator.play(hideRight);
			}
			else {
				hideMiddle.setDuration(300).setInterpolator(accelerateDecelerateInterpolator);
				currentAnimator.play(hideMiddle);
			}
			
			currentAnimator.start();
		}
		activePointer = MotionEvent.INVALID_POINTER_ID;
		pendingPointers.clear();
	}
	
	@Override
	public final void show() {
		// Same settling as in hide before the translations are read.
		if (currentAnimator != null) currentAnimator.end();
		
		final ObjectAnimator
		showRight = rightPanel.getTranslationX() > 0 ? rightShowAnimator : null, 
				showMiddle = middlePanel.getTranslationX() > 0 ? middleShowAnimator : null;
				
		if (showRight != null || showMiddle != null) {
			currentAnimator = new AnimatorSet();
			
			// With both panels closed, the middle one opens first and the right one follows.
			if (showRight != null && showMiddle != null) {
				showMiddle.setDuration(250).setInterpolator(accelerateInterpolator);
				showRight.setDuration(250).setInterpolator(decelerateInterpolator);
				currentAnimator.play(showRight).after(showMiddle);
			}
			else if (showMiddle != null) {
				showMiddle.setDuration(300).setInterpolator(accelerateDecelerateInterpolator);
				currentAnimator.play(showMiddle);
			}
			else {
				showRight.setDuration(300).setInterpolator(accelerateDecelerateInterpolator);
				currentAnimator.play(showRight);
			}
			
			currentAnimator.start();
		}
		activePointer = MotionEvent.INVALID_POINTER_ID;
		pendingPointers.clear();
	}

	@Override
	public final void destroy() {
		// Recycling frees the pixel memory of the crops built in updateBackgrounds and
		// setBackgroundImage. The wallpaper itself is only dereferenced, not recycled.
		listener = null;
		wallpaper = null;
		Drawable d = middleBackground.getDrawable();
		if (d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable)d).getBitmap();
			if (b != null) b.recycle();
		}
		d = rightBackground.getDrawable();
		if (d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable)d).getBitmap();
			if (b != null) b.recycle();
		}
		d = rightContent.getBackground();
		if (d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable)d).getBitmap();
			if (b != null) b.recycle();
		}
	}
}
