/*
 * Holds one sub-channel's fields as plain strings filled through setters. channelType is the only
 * field with a getter; every other field can be written but not read back through this class.
 */
package com.welrenix.orange.entity;

/**
 * Orange - SubChannel
 *
 * 子频道
 */
public class SubChannel {

	private String id;
	private String typename;
	private String logo;
	private String desc;
	private String groups;
	/**
	 * isleaf is kept as text, not as a boolean, so callers compare strings.
	 */
	private String isleaf;
	private String channelType;

	public void setId(String id) {
		this.id = id;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setGroups(String groups) {
		this.groups = groups;
	}

	public void setIsleaf(String isleaf) {
		this.isleaf = isleaf;
	}

	public String getChannelType() {
		return channelType;
	}

	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

}
