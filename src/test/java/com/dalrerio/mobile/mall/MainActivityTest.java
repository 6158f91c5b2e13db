package com.dalrerio.mobile.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrerio.mobile.mall.data.entity.Menu;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ListView list;
	private WebView web;

	/**
	 * HTTP must already point at a server (start or proxy), since the activity starts loading
	 * during setup.
	 */
	private void open(int entries) throws Exception {
		Shop.install();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		list = Shop.find(activity.getWindow().getDecorView(), ListView.class);
		web = activity.findViewById(R.id.web_view);
		// Waiting on both the count and the title means that both the menu and the title have been
		// filled in before any assertion.
		Shop.await(() -> list.getCount() == entries
				&& !"".contentEquals(title().getText()));
	}

	private void open() throws Exception {
		Shop.start();
		open(3);
	}

	private TextView title() {
		return activity.findViewById(R.id.header).findViewById(R.id.label_title);
	}

	private String page() {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void homeShowsStoreMenuAndFirstPage() throws Exception {
		open();
		assertEquals("示例小铺", title().getText());
		assertEquals("商城首页", ((Menu) list.getItemAtPosition(0)).getName());
		assertEquals("新品上架", ((Menu) list.getItemAtPosition(1)).getName());
		assertEquals("应用推荐", ((Menu) list.getItemAtPosition(2)).getName());
		String mac = MainActivity.DEVICE_ID;
		// The device id appears twice in the first page URL, as mac and as wecha_id.
		assertEquals("http://shop.example/mobile/index.html?mac=" + mac + "&wecha_id=" + mac, page());
	}

	@Test
	public void failedRequestShowsToastAndShareStillWorks() throws Exception {
		// The proxy points at a closed port, so the requests fail and a toast is expected.
		Shop.unreachable();
		Shop.install();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Shop.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("服务请求失败", ShadowToast.getTextOfLatestToast());
		// without the store data, sharing takes the default text
		activity.findViewById(R.id.btn_share).performClick();
		// The started activity is a chooser, and the send intent sits in its EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("推荐你一个好用的商铺-网址:"));
	}

	@Test
	public void menuRowsShowNameAndIcon() throws Exception {
		open();
		// getView with a null convertView inflates a new row. Its icon arrives later, hence the
		// await.
		View row = list.getAdapter().getView(1, null, list);
		ImageView icon = row.findViewById(R.id.img_icon);
		assertEquals("新品上架", ((TextView) row.findViewById(R.id.label_title)).getText());
		Shop.await(() -> icon.getDrawable() != null);
	}

	@Test
	public void menuButtonOpensMenuAndEntryLoadsPageAndClosesIt() throws Exception {
		open();
		assertFalse(list.isShown());
		activity.findViewById(R.id.btn_menu).performClick();
		assertTrue(list.isShown());
		// Clicks position 1, the second entry. Its page gets only &mac= appended, not wecha_id,
		// and the menu is expected to close.
		list.performItemClick(null, 1, 1);
		assertEquals("http://shop.example/mobile/goods.php?cat=new&mac=" + MainActivity.DEVICE_ID, page());
		assertFalse(list.isShown());
	}

	@Test
	public void recommendEntryOpensAppListAndLoadsNoPage() throws Exception {
		open();
		String before = page();
		// The third entry is expected to open a dialog and leave the loaded page unchanged.
		list.performItemClick(null, 2, 2);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(before, page());
	}

	@Test
	public void shareSendsStoreNamePageTextAndImage() throws Exception {
		open();
		activity.findViewById(R.id.btn_share).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("示例小铺", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("好店推荐给你-网址:" + web.getUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("http://shop.example/data/files/store_8/helloweixin8.png"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void storeWithoutShareContentOrAdSharesDefaultTextAndHasNoAppList() throws Exception {
		File root = folder.getRoot();
		// One menu entry and one store whose shareContent and baidu_ad_ard are a single space and
		// whose store_logo is the text null; open(1) waits for that single entry.
		Files.write(new File(root, "tables.json").toPath(), ("{\"wxmenu\":[{\"user_id\":\"8\",\"pid\":\"0\","
				+ "\"name\":\"首页\",\"likes\":\"http://shop.example/a\",\"wlogo\":\"\",\"wecha_id\":\"0\"}],"
				+ "\"store\":[{\"store_id\":\"8\",\"store_name\":\"小铺\",\"navBackgroundImage\":\"\","
				+ "\"leftBackgroundImage\":\"\",\"store_logo\":\"null\",\"shareContent\":\" \","
				+ "\"baidu_ad_ard\":\" \"}]}").getBytes("utf-8"));
		ShopServer server = new ShopServer(root);
		try {
			Shop.proxy(server.getPort());
			open(1);
			activity.findViewById(R.id.btn_share).performClick();
			Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			// The expected text is the default one, built from the entry's likes URL with ?mac=
			// added.
			assertEquals("推荐你一个好用的商铺-网址:http://shop.example/a?mac=" + MainActivity.DEVICE_ID,
					send.getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			server.stop();
		}
	}

	@Test
	public void telLinksOpenDialerOtherLinksStay() throws Exception {
		open();
		// A true result means the activity handled tel: itself by starting a VIEW intent. The http
		// URL is expected to load in the WebView and start no activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse("tel:10086"), dial.getData());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/b");
		assertEquals("http://shop.example/b", page());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backGoesBackThenAsksBeforeLeaving() throws Exception {
		open();
		// the WebView records each page that it shows
		String first = page();
		// Two history entries, the first page and then the page of entry 1, so the first back
		// should return to the first page without a dialog.
		shadowOf(web).pushEntryToHistory(first);
		list.performItemClick(null, 1, 1);
		shadowOf(web).pushEntryToHistory(page());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(first, web.getUrl());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With one page left, back asks before leaving. The negative button keeps the activity
		// open, while the positive one finishes it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs what the click queued on the main looper before the dialog state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseAndResumeReachPush() throws Exception {
		open();
		// The last two JPushInterface log lines are expected to be onPause and then onResume, each
		// with the activity's class name.
		controller.pause().resume();
		List<ShadowLog.LogItem> push = ShadowLog.getLogsForTag("JPushInterface");
		assertEquals("onPause " + MainActivity.class.getName(), push.get(push.size() - 2).msg);
		assertEquals("onResume " + MainActivity.class.getName(), push.get(push.size() - 1).msg);
	}

	@Test
	public void signatureIsLoggedAndParsed() throws Exception {
		Shop.start();
		byte[] cert = Shop.install();
		Robolectric.buildActivity(MainActivity.class).setup();
		// %032x keeps leading zeros, so the expected text is always 32 lower-case hex digits of
		// the certificate's MD5.
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(cert))),
				ShadowLog.getLogsForTag("sssss").get(0).msg);

		// get() without setup builds the activity without running its lifecycle, so parseSignature
		// is called directly.
		activity = Robolectric.buildActivity(MainActivity.class).get();
		activity.parseSignature(cert);
		assertEquals("SHA256withECDSA", ShadowLog.getLogsForTag("signName:").get(0).msg);
		assertTrue(ShadowLog.getLogsForTag("subjectDN:").get(0).msg.contains("CN=Mall Test"));
		assertNotNull(ShadowLog.getLogsForTag("pubKey:").get(0).msg);
		// Bytes that do not parse must log no new signName line, so the count stays at 1.
		activity.parseSignature(new byte[] { 1, 2, 3 });
		assertEquals(1, ShadowLog.getLogsForTag("signName:").size());
	}
}
