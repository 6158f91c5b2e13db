package com.dalrerio.mobile.mall;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrerio.mobile.mall.data.entity.Menu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the shop stand-in on this machine, then the app as Android opens it. Prints the
 * title, the menu and the loaded page, and saves the window as target/home.png and, with the
 * menu open, as target/menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		// start must come before the activity is built, because it sets the proxy properties that
		// the activity's requests go through.
		Shop.start();
		Shop.install();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View window = activity.getWindow().getDecorView();
		ListView list = Shop.find(window, ListView.class);
		View header = activity.findViewById(R.id.header);
		TextView title = header.findViewById(R.id.label_title);
		// Three entries, a title and bitmap backgrounds on both the header and the list mean that
		// the startup loads have finished; the wait gives up after 20 seconds.
		Shop.await(() -> list.getCount() == 3 && title.length() > 0
				&& header.getBackground() instanceof BitmapDrawable
				&& list.getBackground() instanceof BitmapDrawable);

		System.out.println("title: " + title.getText());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("menu: " + ((Menu) list.getItemAtPosition(i)).getName());
		}
		WebView web = activity.findViewById(R.id.web_view);
		System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
		save(window, "target/home.png");

		activity.findViewById(R.id.btn_menu).performClick();
		Shop.await(() -> {
			// Fails while any laid-out row still lacks its icon drawable, and passes only when
			// exactly three rows are laid out.
			for (int i = 0; i < list.getChildCount(); i++) {
				if (((ImageView) list.getChildAt(i).findViewById(R.id.img_icon)).getDrawable() == null) {
					return false;
				}
			}
			return list.getChildCount() == 3;
		});
		save(window, "target/menu.png");
	}

	private static void save(View window, String path) throws Exception {
		// The bitmap takes the decor view's laid-out size under the w360dp-h640dp qualifier.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream(new File(path))) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + path);
	}
}
