/*
 * Holds the details of one article as strings, plus the list of its images. Fields are filled one
 * by one through setters and read back through getters. It is Serializable, so any ImageInfo list
 * it holds must also be serializable for the whole object to be written.
 */
package com.welrenix.orange.entity.archive;

import com.welrenix.orange.entity.ImageInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Orange - ArticleInfo
 *
 * 文章详情，由 ArticleHandler 填充。
 */
public class ArticleInfo implements Serializable {

	/**
	 * typeName, cid and rssid are stored exactly as received, with no checks.
	 */
	private String typeName;
	private String cid;
	private String id;
	private String title;
	private String source;
	private String rssid;
	private String description;
	/**
	 * isfavorite stays as the received text, so callers compare strings, not booleans.
	 */
	private String isfavorite;
	/**
	 * pubdate is kept unparsed; any formatting is left to the reader.
	 */
	private String pubdate;
	// <html><url>: the HTML page
	private String articleUrl;
	// the request url of the article XML itself
	private String url;
	// null when the article has no <html> block
	private List<ImageInfo> imageInfoList;

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getRssid() {
		return rssid;
	}

	public void setRssid(String rssid) {
		this.rssid = rssid;
	}

	/**
	 * description has a setter but no getter, so it cannot be read back through this class.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public String getIsfavorite() {
		return isfavorite;
	}

	public void setIsfavorite(String isfavorite) {
		this.isfavorite = isfavorite;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Callers must check for null before iterating, because an article without an html block
	 * leaves this unset.
	 */
	public List<ImageInfo> getImageInfoList() {
		return imageInfoList;
	}

	public void setImageInfoList(List<ImageInfo> imageInfoList) {
		this.imageInfoList = imageInfoList;
	}

}
