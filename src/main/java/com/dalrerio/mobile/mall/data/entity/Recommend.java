/*
 * Holds three lists for a recommendation screen, each starting empty; only newXianrous can be
 * replaced, so the other two getters never return null.
 */
package com.dalrerio.mobile.mall.data.entity;

import java.util.ArrayList;
import java.util.List;

public class Recommend {
	private List<User> xianrous = new ArrayList<User>();
	private List<User> newXianrous = new ArrayList<User>();
	private List<Tag> tags = new ArrayList<Tag>();

	public List<User> getXianrous() {
		return xianrous;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public List<User> getNewXianrous() {
		return newXianrous;
	}

	public void setNewXianrous(List<User> newXianrous) {
		this.newXianrous = newXianrous;
	}

}
