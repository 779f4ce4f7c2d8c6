/*
 * Holds a shop's gdesc, glogo, gname, gtype and gurl strings with its channel and recommendation
 * lists.
 */
package com.welrenix.orange.entity;

import java.util.ArrayList;

/**
 * Orange - Shop百货公司
 */
public class Shop {
	public String gdesc, glogo, gname, gtype, gurl;
	public ArrayList<ShopChannel> shopChannel;
	public ArrayList<Commend> commendList;

}
