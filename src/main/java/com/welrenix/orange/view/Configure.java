package com.welrenix.orange.view;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.welrenix.orange.entity.Channel;

/**
 * 首页宫格的公共状态：屏幕尺寸、页码、拖动标记和每页的数据
 */
public class Configure {

	public static int screenWidth; // 一页的宽度
	public static float screenDensity;
	public static int topHeight; // 以下三个高度由MainActivity设置
	public static int signalHeight;
	public static int gridHeight;

	public static int countPages;
	public static int curentPage;
	public static int invisiblePosition = -1; // 拖动中隐藏的格子，-1为无
	public static int dragPosition;
	public static int dragStartIndex;

	public static boolean isMove; // 正在拖动格子，此时不翻页
	public static boolean isChangingPage;
	public static boolean isDeleteMode;
	public static boolean isDrag;

	public static List<ArrayList<Channel>> lists = new ArrayList<ArrayList<Channel>>();
	public static List<View> viewList = new ArrayList<View>();

	/**
	 * 读取屏幕宽度和密度；三个高度保持调用前的值；新的首页从第一页、零页开始
	 */
	public static void init(Activity activity) {
		countPages = 0;
		curentPage = 0;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenDensity = dm.density;
	}
}
