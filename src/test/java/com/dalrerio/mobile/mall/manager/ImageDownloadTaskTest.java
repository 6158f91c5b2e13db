/*
 * Checks under Robolectric where each download task puts its bitmap: an ImageView's image, with
 * true as first argument that view's background instead, a plain View's background, and a button's
 * top compound drawable. It then starts tasks for an image the server lacks and checks that the
 * earlier drawables stay, while a task started after them still completes. Bitmap widths tell the
 * images apart: ICON is 32 pixels wide and NAV 16.
 */
package com.dalrerio.mobile.mall.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dalrerio.mobile.mall.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTaskTest {
	private static final String ICON = "http://shop.example/data/files/mall/home.png";
	private static final String NAV = "http://shop.example/data/files/store_8/nav.png";
	private static final String MISSING = "http://shop.example/data/files/mall/none.png";

	@Test
	public void imagesGoIntoImageViewsBackgroundsAndButtons() throws Exception {
		Shop.start();
		Context context = RuntimeEnvironment.getApplication();
		ImageView image = new ImageView(context);
		ImageView background = new ImageView(context);
		View view = new View(context);
		Button button = new Button(context);
		new ImageDownloadTask(image, ICON).execute();
		new ImageDownloadTask(true, background, NAV).execute();
		new ImageDownloadTask(view, NAV).execute();
		new IconDownloadTask(button, ICON, null).execute();
		// The asserts below run only once this condition holds for all four targets together.
		Shop.await(() -> image.getDrawable() != null && background.getBackground() != null
				&& view.getBackground() != null && button.getCompoundDrawables()[1] != null);

		assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// A null image drawable shows that the true flag sends NAV to the background and not to
		// the image.
		assertNull(background.getDrawable());
		assertEquals(16, ((BitmapDrawable) background.getBackground()).getBitmap().getWidth());
		assertEquals(16, ((BitmapDrawable) view.getBackground()).getBitmap().getWidth());
		// Index 1 of getCompoundDrawables is the top drawable, as Android orders them left, top,
		// right, bottom.
		assertEquals(32, ((BitmapDrawable) button.getCompoundDrawables()[1]).getBitmap().getWidth());

		// a missing image ends its task and keeps what the views show; the next task still runs
		Drawable shown = view.getBackground();
		Drawable icon = button.getCompoundDrawables()[1];
		new ImageDownloadTask(view, MISSING).execute();
		new IconDownloadTask(button, MISSING, null).execute();
		ImageView next = new ImageView(context);
		new ImageDownloadTask(next, ICON).execute();
		// The failed tasks change nothing that could be awaited, so the test waits on the task
		// started after them.
		Shop.await(() -> next.getDrawable() != null);
		// assertSame checks identity, so a failed download must not swap in a new or null
		// drawable.
		assertSame(shown, view.getBackground());
		assertSame(icon, button.getCompoundDrawables()[1]);
	}
}
