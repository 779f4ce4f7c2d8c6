/*
 * Holds one followed account: its user id, display name and avatar address.
 */
package com.welrenix.orange.entity.weibo;

/**
 * Orange - WeiboFriend
 *
 * WEIBO好友（关注的人）
 */
public class WeiboFriend {

	/**
	 * id is an int while the other fields are strings, and it has a setter but no getter.
	 */
	private int id;
	private String userid;
	private String showname;
	private String headicon;

	public void setId(int id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getShowname() {
		return showname;
	}

	public void setShowname(String showname) {
		this.showname = showname;
	}

	public String getHeadicon() {
		return headicon;
	}

	public void setHeadicon(String headicon) {
		this.headicon = headicon;
	}

}
