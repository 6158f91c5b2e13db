/*
 * Stand-in for the SlidingMenu UI library (not served by any registry): a small working
 * replacement with the members the app calls. Attached to an activity's window it holds the
 * window's content above the menu; showMenu() moves the content aside, all but the behind offset,
 * with the shadow at its edge, and showContent() puts it back over the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;

	private final FrameLayout behind;
	private final View shadow;
	private final FrameLayout above;
	private int mode;
	private int touchModeAbove;
	private float fadeDegree;
	private int shadowWidth;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		shadow = new View(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showContent();
	}

	/**
	 * Mode, touch mode and fade degree are only stored here; the library uses them to drag and
	 * fade the menu.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		shadow.getLayoutParams().width = shadowWidth;
		shadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	/** The width of the content that stays in sight while the menu is shown. */
	public void setBehindOffsetRes(int resId) {
		((LayoutParams) behind.getLayoutParams()).rightMargin = getResources()
				.getDimensionPixelSize(resId);
		behind.requestLayout();
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu);
	}

	/** Moves the window's content into the sliding part and puts the menu into the window. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		above.addView(content);
		decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Jumps at once, where the library animates the slide.
	 */
	public void showMenu() {
		int open = getWidth() - ((LayoutParams) behind.getLayoutParams()).rightMargin;
		behind.setVisibility(VISIBLE);
		shadow.setVisibility(VISIBLE);
		shadow.setTranslationX(open - shadowWidth);
		above.setTranslationX(open);
	}

	public void showContent() {
		above.setTranslationX(0);
		shadow.setVisibility(INVISIBLE);
		behind.setVisibility(INVISIBLE);
	}
}
