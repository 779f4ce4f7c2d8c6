/*
 * A GridView whose cells can be long-pressed and dragged as a floating snapshot that follows the
 * finger, swapping items as it passes over them and turning pages when held near a side edge. A
 * down event registers a long-click listener holding that event; the long click snapshots the cell
 * and calls startDrag, which adds an ImageView to the WindowManager. Move events then run onDrag,
 * setDropPosition and the item listener, and up or cancel runs stopDrag and onDrop to animate and
 * refresh. State is shared through static Configure fields and MainActivity.adapters, and
 * setPageListener must be called before any drag starts.
 */
package com.welrenix.orange.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.welrenix.orange.R;
import com.welrenix.orange.activity.MainActivity;
import com.welrenix.orange.data.Globals;

/**
 * 可长按拖动、跨页交换图标的GridView
 */
public class DragGrid extends GridView {

	private int dragPosition; // 按压位置
	private int dropPosition; // 松手位置。初始时为按压位置，后根据移动则会得到松手位置
	/**
	 * Finger position inside the pressed cell, used to keep the floating image aligned with the
	 * finger when the grid has a vertical screen offset.
	 */
	private int dragPointX;
	private int dragPointY;
	/**
	 * Raw minus local touch coordinates, i.e. the grid's own position on screen; a zero offsetY
	 * selects the snapped placement in startDrag and onDrag.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Finger distance from the snapped image origin, so onDrag keeps the image in the same place
	 * under the finger.
	 */
	private int offsetPx;
	private int offsetPy;

	private WindowManager windowManager; // 系统的窗口管理器
	private WindowManager.LayoutParams windowParams; // 拖动图像在窗口中的布局参数
	private ImageView iv_drag; // 移动时拖动的图像
	Animation AtoB;
	Animation BtoA;
	Animation DelDone;

	/**
	 * Rises by one for each page turned forward during a drag and falls by one for each page back;
	 * reset to zero in onDrop.
	 */
	int moveNum;// 拖动中已移动的页数
	int stopCount = 0;
	/**
	 * Value of moveNum when the item listener was last told of a swap, so each page turn is
	 * reported only once.
	 */
	private int numMoveBak = 0;// 备份

	private boolean forbidden = false;
	private G_PageListener pageListener;// 拖拽中换页所用
	private G_ItemChangeListener itemListener;

	/**
	 * The cell being dragged; set on long press, hidden while dragging and set to null in onDrop
	 * so a drop is handled only once.
	 */
	ViewGroup fromView;

	public DragGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragGrid(Context context) {
		super(context);
	}

	boolean flag = false;

	public void setLongFlag(boolean temp) {
		flag = temp;
	}

	/**
	 * 触摸处理事件--长按
	 */

	public boolean setOnItemLongClickListener(final MotionEvent ev) {

		// Registers a new long-click listener on every down event and then returns the normal
		// intercept result for that event.
		setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				int index = position;

				// 按下时相对于控件的坐标位置
				int x = (int) ev.getX();
				int y = (int) ev.getY();

				// Subtracting local from raw coordinates gives the grid's offset on screen.
				offsetX = (int) (ev.getRawX() - x);
				offsetY = (int) (ev.getRawY() - y);

				DragGrid.this.dropPosition = index;
				DragGrid.this.dragPosition = index;
				Configure.dragPosition = index;
				Configure.isMove = true;

				// Drags start only on a real cell whose item passes canClickAndExchange.
				if (DragGrid.this.dragPosition != AdapterView.INVALID_POSITION
						&& canClickAndExchange(DragGrid.this.dragPosition)) {

					if (!Configure.isDeleteMode) {
						// 长按后开启删除模式
						Configure.isDeleteMode = true;

						// Delete mode shows the delete badge in every page's grid, not just this
						// one.
						for (int i = 0; i < Configure.viewList.size(); i++) {
							Configure.viewList.get(i)
									.findViewById(R.id.mainadapter_deleteImage)
									.setVisibility(View.VISIBLE); // 在所有gridview中删除图标显示
						}

					}

					// Adapter positions are converted to child indexes by subtracting the first
					// visible position.
					DragGrid.this.fromView = (ViewGroup) getChildAt(DragGrid.this.dragPosition
							- getFirstVisiblePosition());
					dragPointX = x - fromView.getLeft(); // 手指触碰点对于所在格子
					dragPointY = y - fromView.getTop();

					// Clearing the old cache before enabling it makes the snapshot show the cell
					// as it is now.
					DragGrid.this.fromView.destroyDrawingCache();
					DragGrid.this.fromView.setDrawingCacheEnabled(true);
					// getDrawingCache获取的背景为透明，所以需要设置背景颜色
					DragGrid.this.fromView.setDrawingCacheBackgroundColor(Color.WHITE);

					// Without a cache no drag starts, though delete mode may already be on; e.g.
					// page 2, index 3 gives dragStartIndex 2 * 6 + 3 = 15.
					if (DragGrid.this.fromView.getDrawingCache() != null) {
						Configure.dragStartIndex = Configure.curentPage * 6
								+ index;

						Bitmap bm = Bitmap
								.createBitmap(DragGrid.this.fromView
										.getDrawingCache());

						// Crops 8 px from the left, right and top; a 100x120 snapshot becomes
						// 84x112 starting at (8, 8).
						Bitmap bitmap = Bitmap.createBitmap(bm, 8, 8,
								bm.getWidth() - 16, bm.getHeight() - 8);

						// 此处自定义启动移动
						startDrag(bitmap, x, y);

					}
				}
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * 触摸处理事件--总入口
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Each press registers a fresh long-click listener that holds a copy of this down
			// event (the framework recycles the event itself), so a long press uses the
			// coordinates of the latest touch.
			return setOnItemLongClickListener(MotionEvent.obtain(ev));
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * 开始拖动item----自定义（不使用长按自带方法）
	 */
	private void startDrag(Bitmap bm, int x, int y) {
		// Removing any earlier floating image first keeps at most one on screen.
		windowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);

		fromView.setVisibility(View.INVISIBLE);
		stopDrag();

		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.LEFT | Gravity.TOP; // 显示坐标从左上角开始计算

		// With no vertical grid offset the image snaps to a column and a row band; e.g. topHeight
		// 100, signalHeight 50, gridHeight 900: y 800 gives window y 700, y 500 gives 400, y 300
		// gives 100.
		if (offsetY == 0) {

			// Right half of the screen places the image 10 dp right of center, the left half 20 dp
			// from the edge.
			if (x > Globals.width / 2) {
				windowParams.x = Globals.width / 2
						+ (int) (10 * Configure.screenDensity);
			} else {
				windowParams.x = (int) (20 * Configure.screenDensity);
			}

			offsetPx = x - windowParams.x;
			if (y > Configure.topHeight + Configure.signalHeight
					+ Configure.gridHeight * 2 / 3) {
				windowParams.y = Configure.gridHeight * 2 / 3
						+ Configure.topHeight;
			} else if (y > Configure.topHeight + Configure.signalHeight
					+ Configure.gridHeight / 3) {
				windowParams.y = Configure.gridHeight / 3 + Configure.topHeight;
			} else {
				windowParams.y = Configure.topHeight;
			}

			offsetPy = y - windowParams.y;
		} else {
			// Otherwise the image sits 10 dp inside the cell's top-left corner, shifted down by
			// topHeight.
			windowParams.x = fromView.getLeft()
					+ (int) (10 * Configure.screenDensity);
			windowParams.y = fromView.getTop()
					+ (int) (10 * Configure.screenDensity)
					+ Configure.topHeight;
		}

		windowParams.alpha = 0.8f; // 透明度
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		iv_drag = new ImageView(getContext());
		iv_drag.setImageBitmap(bm);
		windowManager.addView(iv_drag, windowParams);

		Animation animation = AnimationUtils.loadAnimation(getContext(),
				R.anim.del_done);
		iv_drag.startAnimation(animation);

		// Action 1 marks the start of a drag; the page value is not a page index.
		pageListener.page(1, -100);// 1表示拖动事件开始
	}

	/**
	 * 触摸管理，整个应用的拖拽，点击等都在这里
	 */
	public boolean onTouchEvent(MotionEvent ev) {

		int xi = (int) ev.getX();
		int yi = (int) ev.getY();
		Log.d("onTouchEvent ", "xi = " + xi + ",yi =" + yi);
		// An open menu absorbs the touch: it is hidden with its exit animation and the GridView
		// never sees the event.
		if (MainActivity.menuLayout.getVisibility() == View.VISIBLE) {
			MainActivity.menuLayout.setVisibility(View.GONE);
			MainActivity.menuLayout.setAnimation(AnimationUtils
					.loadAnimation(MainActivity.activity, R.anim.menu_out));
			return false;

		} else {

			if (dragPosition != AdapterView.INVALID_POSITION) {

				// No floating image means no drag is active, so the event only goes to the
				// GridView.
				if (iv_drag == null) {

					Configure.isMove = false;

				} else {
					Configure.isMove = true;

					int x = (int) ev.getX();
					int y = (int) ev.getY();
					/**
					 * 判断触摸事件类型，应该为down-move-up
					 */
					switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:

						/**
						 * 模拟移动，即界面只需要及时刷新（可多次刷新），但实质上值得到了最后停留点
						 */
						onDrag(x, y);
						setDropPosition(x, y);
						// A swap is reported only when the finger is over a different,
						// exchangeable cell and an item listener is set.
						if (dragPosition != dropPosition
								&& canClickAndExchange(dropPosition)
								&& itemListener != null) {
							Log.d("DragGrid", "moveNum =" + moveNum
									+ ",numMoveBak =" + numMoveBak);
							// The third argument is pages turned since the last report; e.g. one
							// page forward then a swap gives 1, a second swap on that page gives
							// 0.
							itemListener.change(dragPosition, dropPosition,
									(moveNum - numMoveBak));

							numMoveBak = moveNum;

							// The dragged item now lives at the drop cell, so later moves compare
							// against it.
							dragPosition = dropPosition;
						}

						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// The image is removed before onDrop, and onDrop clears fromView so
						// repeated up or cancel events do nothing.
						if (fromView != null) {

							stopDrag();
							onDrop(x, y); // 抬起松开
						}

						break;
					default:
						break;
					}
				}
			}

		}

		return super.onTouchEvent(ev);
	}

	/**
	 * 第三步，在第二部拖走时， 同时需要拖走之后大部分情况下要进行换页， 注意边界的处理
	 * 
	 * @param x
	 * @param y
	 */
	/* 移动的方法 */
	private void onDrag(int x, int y) {
		if (iv_drag != null) {
			windowParams.alpha = 0.8f;
			// The code treats x as growing by one screen width per page turned, so moveNum *
			// screenWidth is subtracted to place the image within the current page.
			if (offsetY == 0) {
				windowParams.x = x - offsetPx - moveNum
						* Configure.screenWidth;
				windowParams.y = Configure.topHeight + y
						+ Configure.signalHeight // 加上状态栏高度
						- offsetPy;

			} else {

				// Finger position minus its offset in the cell, moved into screen coordinates by
				// the grid's offset.
				windowParams.x = x - dragPointX + offsetX - moveNum
						* Configure.screenWidth;
				windowParams.y = y - dragPointY + offsetY;
			}

			windowManager.updateViewLayout(iv_drag, windowParams);

			/* following is may turn page judge */
			if (moveNum > 0) {
				// Each move inside a 50 dp strip at either side of the current page counts up; any
				// move outside, or during a page change, resets the count. E.g. width 1080,
				// density 3, moveNum 0: x >= 930 or x <= 150.
				if ((x >= ((moveNum + 1) * Configure.screenWidth - Configure.screenDensity * 50) || x <= (moveNum
						* Configure.screenWidth + Configure.screenDensity * 50))
						&& !Configure.isChangingPage) {
					stopCount++;
				} else {
					stopCount = 0;
				}

				// A page turns only after more than 10 consecutive moves in a strip, and never
				// past the first or last page.
				if (stopCount > 10) {
					stopCount = 0;

					if ((x >= (moveNum + 1) * Configure.screenWidth - Configure.screenDensity* 50)
							&& Configure.curentPage < Configure.countPages - 1) {
						/* next page */
						Configure.isChangingPage = true;
						Configure.curentPage++;
						pageListener.page(0, Configure.curentPage);
						moveNum++;

					} else if ((x <= moveNum * Configure.screenWidth + Configure.screenDensity * 50)
							&& Configure.curentPage > 0) {
						/* previous page */
						Configure.isChangingPage = true;
						Configure.curentPage--;
						pageListener.page(0, Configure.curentPage);
						moveNum--;
					}
				}

			} else {
				// Same edge test and page turn as above, for moveNum zero or below.
				if ((x >= (moveNum + 1) * Configure.screenWidth - Configure.screenDensity* 50 || x <= moveNum
						* Configure.screenWidth + Configure.screenDensity * 50)
						&& !Configure.isChangingPage) {
					stopCount++;
				} else {
					stopCount = 0;
				}

				if (stopCount > 10) {
					stopCount = 0;

					if ((x >= (moveNum + 1) * Configure.screenWidth- Configure.screenDensity* 50)
							&& Configure.curentPage < Configure.countPages - 1) {
						/* next page */
						Configure.isChangingPage = true;
						Configure.curentPage++;
						pageListener.page(0, Configure.curentPage);
						moveNum++;

					} else if ((x <= moveNum * Configure.screenWidth + Configure.screenDensity * 50)
							&& Configure.curentPage > 0) {
						/* previous page */
						Configure.isChangingPage = true;
						Configure.curentPage--;
						pageListener.page(0, Configure.curentPage);
						moveNum--;
					}

				}

			}
		}
	}

	public void setPageListener(G_PageListener pageListener) {
		this.pageListener = pageListener;
	}

	public void setOnItemChangeListener(G_ItemChangeListener itemListener) {
		this.itemListener = itemListener;
	}

	public interface G_PageListener {
		/**
		 * 1拖动事件开始, 0切换到指定页
		 * 
		 * @param action
		 * @param page
		 */
		public void page(int action, int page);

	}

	public interface G_ItemChangeListener {
		public void change(int start, int end, int pages);
	}

	/**
	 * 第四步:结束拖动--播放松手动画并刷新数据源
	 * 
	 * @param x
	 * @param y
	 */
	private void onDrop(int x, int y) {
		fromView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		// The final finger position sets dropPosition before the drop animation is chosen.
		setDropPosition(x, y);

		moveNum = 0;
		numMoveBak = 0;
		Configure.isDrag = true;

		setAtoBAnim();

		AtoB.setAnimationListener(new AtoBAnimiListener());
		fromView.startAnimation(AtoB);

		fromView = null;
		Configure.invisiblePosition = -1;

		initAdapter();

		// Uses the adapter of the page now shown, which differs from the starting page if pages
		// were turned.
		MainActivity.adapters[Configure.curentPage].notifyDataSetChanged();

	}

	/**
	 * 要注意position不能出问题
	 * 
	 * @param x
	 * @param y
	 */
	private void setDropPosition(int x, int y) {
		// An invalid result, such as a gap between cells, keeps the last valid drop position.
		int tempPosition = pointToPosition(x - moveNum * Configure.screenWidth,
				y);
		if (tempPosition != AdapterView.INVALID_POSITION) {
			dropPosition = tempPosition;
		}
	}

	/**
	 * 第五步，处理拖放后的动画效果
	 */
	private void setAtoBAnim() {
		// Two columns are assumed: position % 2 is the column and position / 2 the row; e.g. drag
		// 0, drop 3 gives an offset of (1, 1) cell sizes.
		if (dragPosition % 2 == 0) {
			// 拖动的位置在第一列
			AtoB = getDownAnimation(dropPosition % 2 != dragPosition % 2 ? 1
					: 0, dropPosition / 2 - dragPosition / 2);
		} else {
			// 拖动的位置在第二列
			AtoB = getDownAnimation(dropPosition % 2 != dragPosition % 2 ? -1
					: 0, dropPosition / 2 - dragPosition / 2);
		}
	}

	private void setToViewAnim() {
		// Moves the target cell toward the dragged cell's place; e.g. drag 0, drop 3 gives (-1,
		// -1), and equal positions start no animation.
		ViewGroup toView = (ViewGroup) getChildAt(dropPosition
				- getFirstVisiblePosition());
		if (dropPosition != dragPosition) {
			if (dragPosition % 2 == 0) {
				// 拖动的位置在第一列
				toView.startAnimation(getMyAnimation(
						dragPosition % 2 != dropPosition % 2 ? -1 : 0,
						dragPosition / 2 - dropPosition / 2));
			} else {
				// 拖动的位置在第二列
				toView.startAnimation(getMyAnimation(
						dragPosition % 2 != dropPosition % 2 ? 1 : 0,
						dragPosition / 2 - dropPosition / 2));
			}
		}
	}

	class AtoBAnimiListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Refreshes again once the drop animation ends, after the refresh already done in
			// onDrop.
			initAdapter();

			MainActivity.adapters[Configure.curentPage]
					.notifyDataSetChanged();
		}

	}

	class toViewAnimiListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			/* 在拖动完成的后一个瞬间重画页面 */

			Configure.invisiblePosition = dropPosition;
			// Swaps the two items in the current page's adapter, then treats the drop cell as the
			// dragged item's new home.
			MainActivity.adapters[Configure.curentPage].exchange(
					dragPosition, dropPosition);

			initAdapter();

			MainActivity.adapters[Configure.curentPage].notifyDataSetChanged();

			dragPosition = dropPosition;
		}

	}

	/**
	 * 刷新当前的适配器
	 */
	private void initAdapter() {

		// The adapter must be a MainActivity.MainGridAdapter, or the cast throws.
		MainActivity.MainGridAdapter mGridAdapter = (MainActivity.MainGridAdapter) getAdapter();
		mGridAdapter.notifyDataSetChanged();// 数据改变了之后进行一次页面刷新

	}

	private boolean canClickAndExchange(final int position) {
		try {
			// Any failure reading the item, such as an out-of-range position, counts as not
			// exchangeable, and so do the two reserved ids.
			String id = Configure.lists.get(Configure.curentPage)
					.get(position).id;
			if (id.equals("添加") || id.equals("收藏")) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;

		}

	}

	// 停止拖动时，删除windowManager对象
	private void stopDrag() {

		// Setting iv_drag to null ends drag handling in onDrag and onTouchEvent.
		if (iv_drag != null && windowManager != null) {
			windowManager.removeView(iv_drag);
			iv_drag = null;
		}
	}

	public Animation getMyAnimation(float fx, float fy) {
		// Slides from its place by fx, fy times its own size over 200 ms and stays there, then the
		// listener swaps the items.
		TranslateAnimation go = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fx,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fy);
		go.setFillAfter(true);
		go.setDuration(200);
		go.setAnimationListener(new toViewAnimiListener());
		return go;
	}

	public Animation getDownAnimation(float fx, float fy) {

		AnimationSet set = new AnimationSet(true);
		// Start and end offsets are equal, so the view holds at fx, fy while fading in from 0.1
		// and shrinking from 1.2 to normal size over 300 ms.
		TranslateAnimation go = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fx, Animation.RELATIVE_TO_SELF, fx,
				Animation.RELATIVE_TO_SELF, fy, Animation.RELATIVE_TO_SELF, fy);
		go.setFillAfter(true);
		go.setDuration(300);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(300);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f,
				1.0f);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(300);

		set.addAnimation(go);
		set.addAnimation(alphaAnimation);
		set.addAnimation(scaleAnimation);
		return set;

	}

	public Animation getDelAnimation(int fx, int fy) {

		AnimationSet set = new AnimationSet(true);

		// Spins a full turn around the view's center while fading out over 550 ms, holding the end
		// state.
		RotateAnimation rotateAnim = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnim.setFillAfter(true);
		rotateAnim.setDuration(550);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(550);

		set.addAnimation(alphaAnimation);
		set.addAnimation(rotateAnim);

		return set;

	}

}
