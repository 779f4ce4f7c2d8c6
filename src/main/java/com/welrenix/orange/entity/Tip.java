/*
 * Holds a cover tip's image URL and a list of maps from string keys to CoverText entries.
 */
package com.welrenix.orange.entity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Orange - Tip 封面tip
 */
public class Tip {
	public ArrayList<HashMap<String, CoverText>> textList;
	public String imgurl;

}
