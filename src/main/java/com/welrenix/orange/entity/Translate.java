/*
 * Pairs a sub-channel's display name with the address of its article list.
 */
package com.welrenix.orange.entity;

import java.io.Serializable;

/**
 * Orange - Translate
 *
 * 子频道下拉列表的一项：名称和文章列表地址。
 */
public class Translate implements Serializable {

	private String name;
	private String url;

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

}
