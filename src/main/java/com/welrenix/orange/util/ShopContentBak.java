/*
 * Holds shop list state shared through ShopChildAContent: a current group position, first-visit
 * and initialized flags, and three public lists that callers fill directly.
 */
package com.welrenix.orange.util;

import com.welrenix.orange.entity.Shop;
import com.welrenix.orange.entity.ShopChannel;

import java.util.ArrayList;

public class ShopContentBak {

	private int posizition = 0; // 当前商家位置
	private boolean inited = false;
	private boolean is_first = true;

	public ArrayList<ArrayList<ShopChannel>> shopChannelList = new ArrayList<ArrayList<ShopChannel>>(); // 频道列表
	public ArrayList<Shop> shopl = new ArrayList<Shop>(); // 商家列表
	public ArrayList<Shop> shops = new ArrayList<Shop>(); // Item显示的商家列表

	public int getGroupPosition() {
		return posizition;
	}

	public void setGroupPosition(int position) {
		this.posizition = position;
	}

	public boolean getIsFirst() {
		return is_first;
	}

	public void setIsFirst(boolean isFirst) {
		this.is_first = isFirst;
	}

	public boolean getInited() {
		return inited;
	}

	public void setInited(boolean inited) {
		this.inited = inited;
	}

	/**
	 * Nulls the lists rather than emptying them, so callers must reassign them before reuse; the
	 * flags return to their starting values.
	 */
	public void onFreeList() {
		shopChannelList = null;
		shopl = null;
		shops = null;
		inited = false;
		this.is_first = true;
	}

}
