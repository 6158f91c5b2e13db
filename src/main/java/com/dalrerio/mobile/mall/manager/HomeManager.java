/*
 * Fetches storefront data for one store id from the shared endpoint and passes it to a Handler.
 * Each method builds a POST whose query string selects a table and a filter, sends an empty form
 * body, and parses the 'List' array from the JSON reply. It then posts SUCCESS with the result, or
 * FAILURE with a message string. Both methods work on a new thread, so results arrive on whatever
 * looper the Handler belongs to.
 */
package com.dalrerio.mobile.mall.manager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalrerio.mobile.mall.MainActivity;
import com.dalrerio.mobile.mall.data.StatusCode;
import com.dalrerio.mobile.mall.data.entity.Menu;
import com.dalrerio.mobile.mall.manager.exception.RequestException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeManager extends BaseManager {

	/**
	 * Inserted as it is into the where clause of both requests.
	 */
	private String storeId;

	public HomeManager(Context context, String storeId) {
		this.context = context;
		this.storeId = storeId;
	}

	/**
	 * 获取导航菜单
	 * 
	 * @param responseHandler
	 */
	public void getMenu(final int offset, final Handler responseHandler) {

		new Thread() {
			@Override
			public void run() {
				try {
					// Spaces in the where clause are pre-encoded as %20; only top-level menu rows
					// (pid=0) are asked for, sorted by ordid.
					HttpPost request = new HttpPost(endpoint
							+ "?table=wxmenu"
							+ "&pass=YOUR_API_PASS&db=2&where=user_id="
							+ storeId + "%20and%20pid=0&order=ordid&mac="
							+ MainActivity.DEVICE_ID);
					// Logs only the path, so the query string with its filter is not logged.
					Log.w("url", request.getURI().getPath());
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					// The form list is empty, so every parameter travels in the URL.
					request.setEntity(new UrlEncodedFormEntity(nameValuePair,
							"utf-8"));
					String res = postRequest(request);
					// The reply must be an object holding a 'List' array; if the key is missing, a
					// JSONException is thrown and reported as FAILURE.
					JSONArray list = new JSONObject(res).getJSONArray("List");

					List<Menu> menus = new ArrayList<Menu>();
					// Every field is required: getString throws on a missing key, so one
					// incomplete entry fails the whole menu.
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);
						Menu menu = new Menu();
						menu.setName(obj.getString("name"));
						// The menu's url is taken from the 'likes' field.
						menu.setUrl(obj.getString("likes"));
						menu.setIcon(obj.getString("wlogo"));
						menu.setWechaId(obj.getString("wecha_id"));
						menus.add(menu);
					}
					// obj carries the List<Menu> in server order; arg1 and arg2 are passed as 0.
					responseHandler.obtainMessage(StatusCode.SUCCESS, 0,
							0, menus).sendToTarget();

				} catch (UnsupportedEncodingException e1) {
					// The form entity throws this only for an unknown charset; it is reported with
					// a different message from network and parse errors.
					responseHandler.obtainMessage(StatusCode.FAILURE, "请求错误！")
							.sendToTarget();
					e1.printStackTrace();
				} catch (RequestException e1) {
					responseHandler.obtainMessage(StatusCode.FAILURE,
							"请求服务器失败！").sendToTarget();
					e1.printStackTrace();
				} catch (IOException e1) {
					responseHandler.obtainMessage(StatusCode.FAILURE,
							"请求服务器失败！").sendToTarget();
					e1.printStackTrace();
				} catch (JSONException e1) {
					responseHandler.obtainMessage(StatusCode.FAILURE,
							"请求服务器失败！").sendToTarget();
					e1.printStackTrace();
				}
			}

		}.start();

	}

	/**
	 * 获取商城信息
	 * 
	 * @param responseHandler
	 */
	public void getMall(final Handler responseHandler) {

		new Thread() {
			@Override
			public void run() {
				try {
					// Same request shape as getMenu, but against the store table, filtered by
					// store_id.
					HttpPost request = new HttpPost(
							endpoint
									+ "?table=store"
									+ "&pass=YOUR_API_PASS&db=1&where=store_id="
									+ storeId + "&mac="
									+ MainActivity.DEVICE_ID);
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					request.setEntity(new UrlEncodedFormEntity(nameValuePair,
							"utf-8"));
					String res = postRequest(request);
					// Only the first row is used; an empty List throws JSONException and ends in
					// FAILURE.
					JSONObject object = new JSONObject(res).getJSONArray("List")
							.getJSONObject(0);
					// Map keys are the same as the JSON field names.
					Map<String, String> mall = new HashMap<String, String>();
					mall.put("store_name", object.getString("store_name"));
					mall.put("navBackgroundImage",
							object.getString("navBackgroundImage"));
					mall.put("leftBackgroundImage",
							object.getString("leftBackgroundImage"));
					mall.put("store_logo", object.getString("store_logo"));
					// shareContent is optional: it is put only when present and not blank, so
					// otherwise callers find no key at all.
					if (object.has("shareContent")
							&& !object.getString("shareContent").trim()
									.equals(""))
						mall.put("shareContent",
								object.getString("shareContent"));
					// Unlike shareContent, this field is required, and its absence fails the whole
					// request.
					mall.put("baidu_ad_ard",
							object.getString("baidu_ad_ard"));
					responseHandler.obtainMessage(StatusCode.SUCCESS, 0, 0,
							mall).sendToTarget();

				} catch (UnsupportedEncodingException e1) {
					responseHandler.obtainMessage(StatusCode.FAILURE, "请求错误！")
							.sendToTarget();
					e1.printStackTrace();
				} catch (RequestException e1) {
					responseHandler.obtainMessage(StatusCode.FAILURE,
							"请求服务器失败！").sendToTarget();
					e1.printStackTrace();
				} catch (IOException e1) {
					responseHandler.obtainMessage(StatusCode.FAILURE,
							"请求服务器失败！").sendToTarget();
					e1.printStackTrace();
				} catch (JSONException e1) {
					responseHandler.obtainMessage(StatusCode.FAILURE,
							"请求服务器失败！").sendToTarget();
					e1.printStackTrace();
				}
			}

		}.start();

	}
}
