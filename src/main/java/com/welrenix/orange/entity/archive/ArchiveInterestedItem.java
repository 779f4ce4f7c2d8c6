/*
 * Plain public-field holder for one linked article's address and title.
 */
package com.welrenix.orange.entity.archive;

/**
 * Orange - ArchiveInterestedItem
 *
 * 文章页“你可能感兴趣”的一项
 */
public class ArchiveInterestedItem {
	public String url;
	public String name;
}
