/*
 * Holds an article's default metadata as strings, from title and description to id, rssid and
 * favourite flag.
 */
package com.welrenix.orange.entity.archive;

/**
 * Orange - ArchiveDefault
 */
public class ArchiveDefault {
	public String title; 
	public String shorttitle; 
	public String description;		
	public String source; 
	public String column; 
	public String litpic; 
	public String pubdate; 
	public String writer; 
	public String id; 
	public String rssid; 
	public String isfavourite; 
}
