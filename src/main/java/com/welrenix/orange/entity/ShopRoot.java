/*
 * Wraps the group recommendation list of Commend objects, which stays null until assigned.
 */
package com.welrenix.orange.entity;

import java.util.ArrayList;

/**
 * Orange - 特色推荐(组)
 *
 *  百货公司特色组推荐
 */
public class ShopRoot {

	public ArrayList<Commend> groupCommendList;
}
