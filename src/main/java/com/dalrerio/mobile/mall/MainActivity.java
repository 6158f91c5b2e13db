/*
 * Shows store pages in a web view, with a sliding left-hand menu of entries fetched through
 * HomeManager. onCreate builds the views, reads the Wi-Fi MAC address into DEVICE_ID and requests
 * the menu. menuHandler fills menuList, loads the first entry and only then requests the mall map.
 * The handler for that map sets the title and background images and may append an extra "ad"
 * entry. Tapping an entry either loads its URL with the mac parameter added or, for the "ad"
 * entry, opens the app list, while the share button builds a share dialog from the title, the
 * current page URL and the mall map.
 */
package com.dalrerio.mobile.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.baidu.ops.appunion.sdk.AppUnionSDK;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dalrerio.mobile.mall.data.StatusCode;
import com.dalrerio.mobile.mall.data.entity.Menu;
import com.dalrerio.mobile.mall.manager.HomeManager;
import com.dalrerio.mobile.mall.manager.ImageDownloadTask;
import com.dalrerio.mobile.mall.util.MD5;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
	/**
	 * Static and empty until onCreate fills it from the Wi-Fi connection; getMacUrl appends it to
	 * every menu URL it builds.
	 */
	public static String DEVICE_ID = "";
	private ListView listView;

	/**
	 * Shared by the adapter, the click listener and both handlers, so a list position, an adapter
	 * position and a menuList index all name the same entry.
	 */
	private List<Menu> menuList = new ArrayList<Menu>();
	private HomeManager homeManager;
	private MenuAdapter menuAdapter;

	private WebView webView;

	private TextView title;
	private ImageView menuBtn;
	private LinearLayout header;

	Map<String, String> mall;

	/**
	 * Receives the menu list (what is StatusCode.SUCCESS). It loads the first entry into the web
	 * view and only then requests the mall data, so the handler below always runs after the menu
	 * list exists.
	 */
	private Handler menuHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == StatusCode.SUCCESS && msg.obj != null) {
				menuList.addAll((List<Menu>) msg.obj);
				if(menuList.size()>0) {
					// Only the first entry is loaded automatically; the others load when tapped.
					webView.loadUrl(getMacUrl(menuList.get(0)));
				}
				menuAdapter.notifyDataSetChanged();

				// The mall request starts only after the menu arrives, so the extra entry added
				// later lands after all the fetched entries.
				homeManager.getMall(handler);
			} else {
				Toast.makeText(MainActivity.this, "服务请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == StatusCode.SUCCESS && msg.obj != null) {
				// The mall map is assigned only here; showShare reads it, so it is null until this
				// response arrives, and showShare then uses the default text.
				mall = (Map<String, String>) msg.obj;
				title.setText(mall.get("store_name"));
				
				// Only values that start with "http" are downloaded; any other value leaves the
				// default background in place.
				if (mall.get("leftBackgroundImage") != null
						&& mall.get("leftBackgroundImage").startsWith("http")) {
					new ImageDownloadTask(listView, mall.get("leftBackgroundImage")).execute();
				}
				
				if (mall.get("navBackgroundImage") != null
						&& mall.get("navBackgroundImage").startsWith("http")) {
					new ImageDownloadTask(header, mall.get("navBackgroundImage")).execute();
				}
				
				// The added entry's URL is the marker "ad", which onItemClick checks to open the
				// app list instead of loading a page.
				if(mall.get("baidu_ad_ard") != null && !"".equals(mall.get("baidu_ad_ard").trim())) {
					Menu m = new Menu();
					m.setName("应用推荐");
					m.setUrl("ad");
					m.setIcon("http://shop.example/data/files/mall/bt.png");
					m.setWechaId("0");
					menuList.add(m);
					menuAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(MainActivity.this, "服务请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Read from the current Wi-Fi connection info; the result is whatever address the platform
		// reports.
		DEVICE_ID = info.getMacAddress();
		
		listView = new ListView(this);
		listView.setDividerHeight(0);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The 50-pixel top margin and padding keep the menu list below the header area.
		layoutParams.topMargin = 50;
		listView.setLayoutParams(layoutParams);
		listView.setPadding(0, 50, 0, 0);
		menuAdapter = new MenuAdapter();
		listView.setAdapter(menuAdapter);
		listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu));

		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUserAgentString("");
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links go to the system through an ACTION_VIEW intent; all other links load
				// in the same web view, and returning true stops the web view from handling the
				// URL itself.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});

		final SlidingMenu menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setPadding(0, 50, 0, 0);
		menu.setMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// The tapped position indexes menuList directly, because the adapter serves that
				// same list.
				Menu m = menuList.get(position);
				if ("ad".equals(m.getUrl())) {
					AppUnionSDK.getInstance(MainActivity.this).showAppList();
				} else {
					webView.loadUrl(getMacUrl(m));
					menu.showContent();
				}
			}
		});

		title = (TextView) findViewById(R.id.label_title);
		menuBtn = (ImageView) findViewById(R.id.btn_menu);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menu.showMenu();
			}
		});
		homeManager = new HomeManager(this, getString(R.string.store_id));
		// Starts the chain: menu first, then mall data from menuHandler.
		homeManager.getMenu(0, menuHandler);
		
		header = (LinearLayout) findViewById(R.id.header);
		
		ImageView share = (ImageView) findViewById(R.id.btn_share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showShare(false, null, true);
			}
		});
		
		// In debug builds, logs an MD5 hash of the first signature of this app's own package.
		if(BuildConfig.DEBUG) {
			getSign(this);
		}
	}
	
	private void getSign(Context context) {
		List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);

		Iterator<PackageInfo> iter = apps.iterator();

		while(iter.hasNext()){
			PackageInfo packageinfo = iter.next();
			String packageName = packageinfo.packageName;
			if(packageName.equals(getPackageName())) {
				packageinfo.signatures[0].toCharsString();
				Log.w("sssss", MD5.md5(packageinfo.signatures[0].toByteArray()));
			}
		}
	}
	
	/**
	 * Parses DER or PEM bytes as an X.509 certificate and logs its algorithm, public key, serial
	 * number and subject; a parse failure is only printed.
	 */
	public void parseSignature(byte[] signature) {  
	    try {  
	        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");  
	        X509Certificate cert = (X509Certificate) certFactory  
	                .generateCertificate(new ByteArrayInputStream(signature));  
	        String pubKey = cert.getPublicKey().toString();  
	        String signNumber = cert.getSerialNumber().toString();  
	        Log.w("signName:", cert.getSigAlgName());  
	        Log.w("pubKey:", pubKey);  
	        Log.w("signNumber:", signNumber);  
	        Log.w("subjectDN:", cert.getSubjectDN().toString());
	    } catch (CertificateException e) {  
	        e.printStackTrace();  
	    }  
	}  

	/**
	 * Example: URL "page" with DEVICE_ID X gives "page?mac=X"; URL "page?id=2" with wecha id "1"
	 * gives "page?id=2&mac=X&wecha_id=X". A null URL is returned as null.
	 */
	private String getMacUrl(Menu menu) {
		String url = menu.getUrl();
		String wcid = "";
		if("1".equals(menu.getWechaId()))
			wcid = "&wecha_id=" + DEVICE_ID;
		if (url != null) {
			if (url.indexOf("?") > 0) {
				url += "&mac=" + DEVICE_ID + wcid;
			} else {
				url += "?mac=" + DEVICE_ID + wcid;
			}
		}
		return url;
	}

	private void showShare(boolean silent, String platform, boolean captureView) {
		final OnekeyShare oks = new OnekeyShare();
		
		// 标题
		oks.setTitle(title.getText().toString());
		// 标题的网络链接
		oks.setUrl(webView.getUrl());
		oks.setTitleUrl(webView.getUrl());
		
		// A missing logo, or the literal string "null", is replaced in the shared mall map with a
		// per-store path; the image URL set below does not read this value.
		if(mall != null && (mall.get("store_logo") == null || "null".equals(mall.get("store_logo")))) {
			mall.put("store_logo", "/data/files/store_" + getString(R.string.store_id) + "/client/ic_launcher.png");
		}
		
		oks.setImageUrl("http://shop.example/data/files/store_" + getString(R.string.store_id) + "/helloweixin" + getString(R.string.store_id) + ".png");
		
		// Uses the default text until the mall map has arrived or when it has no shareContent;
		// either way the text ends with the current page URL.
		if(mall == null || !mall.containsKey("shareContent")) {
			oks.setText("推荐你一个好用的商铺-网址:" + webView.getUrl());
		} else {
			oks.setText(mall.get("shareContent") + "-网址:" + webView.getUrl());
		}
		// The comment reuses the same text as the share body.
		oks.setComment(oks.getText());
		oks.setSilent(silent);

		oks.setTheme(OnekeyShareTheme.CLASSIC);

		if (platform != null) {
			oks.setPlatform(platform);
		}

		// Force use of dialog share mode
		oks.setDialogMode();

		// Disable SSO
		oks.disableSSOWhenAuthorize();

		// 执行图文分享
		oks.show(MainActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The history check comes before the key check, so any key press steps back while the web
		// view has history; only the back key, once the history is empty, asks for confirmation
		// before finishing.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要退出？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setNegativeButton("取消", null).show();
			}
		}
		return false;

	}

	private class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return menuList.size();
		}

		@Override
		public Object getItem(int position) {
			return menuList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;
			// Rows are recycled; the Holder kept as the tag saves repeating the view lookups.
			if (view == null) {
				view = LayoutInflater.from(MainActivity.this).inflate(R.layout.row_menu, null);
				holder = new Holder();
				holder.icon = (ImageView) view.findViewById(R.id.img_icon);
				holder.title = (TextView) view.findViewById(R.id.label_title);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			Menu m = menuList.get(position);
			holder.title.setText(m.getName());
			
			// A new download starts on every getView call, including for recycled rows, and only
			// for icons whose value starts with "http".
			if (m.getIcon() != null && m.getIcon().startsWith("http")) {
				new ImageDownloadTask(holder.icon, m.getIcon()).execute();
			}
			return view;
		}

		class Holder {
			public ImageView icon;
			public TextView title;
		}
	}
}
