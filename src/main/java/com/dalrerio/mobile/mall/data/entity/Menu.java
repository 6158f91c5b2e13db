/*
 * Holds one menu entry's name, URL, icon and wechaId as plain mutable fields with getters and
 * setters; nothing is checked, so any of them may be null.
 */
package com.dalrerio.mobile.mall.data.entity;

public class Menu {
	private String name;
	private String url;
	private String icon;
	private String wechaId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getWechaId() {
		return wechaId;
	}

	public void setWechaId(String wechaId) {
		this.wechaId = wechaId;
	}
}
