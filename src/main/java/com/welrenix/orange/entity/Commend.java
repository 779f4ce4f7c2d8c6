/*
 * Holds a recommendation as a list of Sub entries, null until assigned.
 */
package com.welrenix.orange.entity;

import java.util.ArrayList;

/**
 * Orange - Commend
 *
 * 推荐
 */
public class Commend {
	public ArrayList<Sub> subList = null;
}
