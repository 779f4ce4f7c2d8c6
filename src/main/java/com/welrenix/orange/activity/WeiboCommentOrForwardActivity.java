/*
 * Lets the user write a comment on, or a repost of, one weibo post, chosen by the
 * "comment_forward" intent extra and the active `Globals.k_weibo_type`. `onCreate` finds the
 * views, then loads any saved draft and the post preview, then wires the buttons. On send, a
 * background thread posts through `WeiBoUtil` and hands the reply string to `myHandler`, which
 * updates the UI. Drafts live in the "content" preferences under "comment_" or "forward_" plus the
 * weibo type. They are written on cancel or Back and cleared after a successful send.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.ControlTextSize;
import com.welrenix.orange.util.WeiBoUtil;

public class WeiboCommentOrForwardActivity extends Activity {
	/**
	 * Value of `Message.what` that the send thread uses so `myHandler` knows to hide the progress
	 * bar and read the result.
	 */
	private final int CANCELDIALOG = 4;
	/**
	 * Request code for the friend picker, checked again in `onActivityResult`.
	 */
	private final int REQUEST_FRIEND = 200;
	private ImageButton wb_comment_send;
	private ImageButton weibo_friends_btn;// @好友
	private ImageButton weibo_topicinsert_btn;// 话题
	private ImageButton btn_cancel;
	private EditText wb_add_content;
	private TextView wb_forword_content;
	private TextView wb_max_size;
	private TextView wb_comment_title;
	private ProgressBar progressBar;// 发送时progress

	/**
	 * Set in `initDatas`, so the send listener must not run before it; `isMore140()` decides
	 * whether sending is blocked.
	 */
	private ControlTextSize controlTextSize;// 控制输入140
	private InputMethodManager inputMethodManager;

	private String wbid;
	private String comment_forward;// 区分评论转发
	private String wb_userName;// 被转发用户名称
	private String wb_content;// 被转发内容

	/**
	 * The order matters: `initDatas` and `clickEvents` both use the views that `findViews`
	 * assigns, and the send listener needs `controlTextSize` from `initDatas`.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_weibo_comment_forward);
		findViews();
		initDatas();
		clickEvents();
	}

	private void findViews() {
		wb_comment_title = (TextView) findViewById(R.id.wb_comment_title);
		wb_comment_send = (ImageButton) findViewById(R.id.wb_comment_send);
		weibo_friends_btn = (ImageButton) findViewById(R.id.weibo_friends_btn);
		weibo_topicinsert_btn = (ImageButton) findViewById(R.id.weibo_topicinsert_btn);
		btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);

		wb_add_content = (EditText) findViewById(R.id.wb_add_content);
		wb_forword_content = (TextView) findViewById(R.id.wb_forword_content);
		wb_max_size = (TextView) findViewById(R.id.wb_max_size);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	private void initDatas() {
		
		// 获取输入法引用,显示输入法界面
		inputMethodManager = (InputMethodManager) wb_add_content.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(wb_add_content, 0);

		// 编辑框字符处理
		wb_add_content.addTextChangedListener(controlTextSize = new ControlTextSize(
				wb_add_content, wb_max_size));

		// The intent must carry "comment_forward", since it is compared with `equals` below and in
		// every handler.
		Intent intent = this.getIntent();
		comment_forward = intent.getStringExtra("comment_forward");
		wbid = intent.getStringExtra("wbid");
		wb_userName = intent.getStringExtra("username");
		wb_content = intent.getStringExtra("content");
		// The draft key is the mode plus the weibo type, e.g. forward mode on "sina" reads
		// "forward_sina"; a missing draft or an unknown mode gives an empty box.
		String content = "";
		if (comment_forward.equals("comment")) {
			content = getSharedPreferences("content", Activity.MODE_PRIVATE)
					.getString("comment_" + Globals.k_weibo_type, "");

		} else if (comment_forward.equals("forward")) {
			content = getSharedPreferences("content", Activity.MODE_PRIVATE)
					.getString("forward_" + Globals.k_weibo_type, "");

		}
		wb_add_content.setText(content);
		// Puts the cursor after the restored draft so typing continues at its end.
		wb_add_content.setSelection(content.length());
		if (comment_forward.equals("comment")) {
			wb_comment_title.setText(getString(R.string.send_weibo));
		} else if (comment_forward.equals("forward")) {
			// A forward on a weibo type other than "qq" or "sina" leaves the layout's default
			// title.
			if (Globals.k_weibo_type.equals("qq")) {
				wb_comment_title.setText(getString(R.string.forward_qq));
			} else if (Globals.k_weibo_type.equals("sina")) {
				wb_comment_title.setText(getString(R.string.forward_sina));
			}
		}
		wb_forword_content.setText("@" + wb_userName + "：" + wb_content);
	}

	private void clickEvents() {
		wb_comment_send.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hides the keyboard first so the toasts and the progress bar are not covered.
				inputMethodManager.hideSoftInputFromWindow(wb_add_content
						.getApplicationWindowToken(), 0);
				// 判断网络
				if (!ConnectivityManagerUtil.isAccessNetwork(WeiboCommentOrForwardActivity.this)) {
					showToast(getString(R.string.noNet));
				} else {
					final String contentStr = wb_add_content.getText()
							.toString();
					// An empty box blocks only a comment; an empty forward is allowed and gets
					// default text in the thread.
					if (contentStr.equals("")
							&& comment_forward.equals("comment")) {
						showToast(getString(R.string.write_nothing));
					} else if (controlTextSize.isMore140()) {
						showToast(getString(R.string.write_more140));
					} else {
						progressBar.setVisibility(View.VISIBLE);
						new Thread(new Runnable() {
							public void run() {
								// This runs off the UI thread, so it only posts to `myHandler` and
								// touches no views; `getString` is only a resource lookup.
								String resultStr = null;
								String content = contentStr;
								if (comment_forward.equals("comment")) {
									resultStr = WeiBoUtil.postComment(wbid,Globals.k_weibo_type, content);
								} else if (comment_forward.equals("forward")) {
									if (contentStr.equals("")) {
										content = getString(R.string.forward_blog);
									}
									 resultStr = WeiBoUtil.postRw(wbid,Globals.k_weibo_type, content);
								}

								// A null reply becomes "", so the handler takes the failure branch
								// instead of meeting a null.
								if (resultStr == null) {
									resultStr = "";
								}
								Bundle bundle = new Bundle();
								bundle.putString("result", resultStr);
								Message msg = new Message();
								msg.what = CANCELDIALOG;
								msg.setData(bundle);
								myHandler.sendMessage(msg);
							}
						}).start();
					}
				}
			}
		});
		weibo_friends_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(WeiboCommentOrForwardActivity.this,
						WeiboFriendActivity.class);
				startActivityForResult(intent, REQUEST_FRIEND);
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveDrafts();
				WeiboCommentOrForwardActivity.this.finish();
			}
		});
		weibo_topicinsert_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String content_txt = wb_add_content.getText().toString();
				int endSelection = wb_add_content.getSelectionEnd();
				String insert_str = getString(R.string.insert_topic);
				// No topic is inserted while the remaining-size label reads exactly "0".
				if (wb_max_size.getText().equals("0")) {
					return;
				}
				// If the text already holds "##" or the "#topic#" placeholder, only a bare "##"
				// pair is inserted, so the placeholder is not repeated.
				if (content_txt.indexOf("##") != -1
						|| content_txt.indexOf("#" + insert_str + "#") != -1) {
					String insertTxt = "##";
					System.out.println("endSelection::" + endSelection);
					// `getSelectionEnd` returns -1 when there is no cursor; then nothing is
					// inserted. Example: "abc" with the cursor at 3 becomes "abc##" with the
					// cursor at 4, between the hashes.
					if (endSelection >= 0) {
						String beforeText = content_txt.substring(0,
								endSelection);
						wb_add_content.setText(beforeText + insertTxt
								+ content_txt.substring(endSelection));
						wb_add_content.setSelection(endSelection + 1);
					}
				} else {
					appendTopic();
				}

			}
		});
	}

	/**
	 * Inserts "#topic#" at the cursor and selects the word inside the hashes so typing replaces
	 * it. Example: cursor 2 and a 4-letter topic word give a 6-char insert, end 8, and selection 3
	 * to 7.
	 */
	private void appendTopic() {
		int selectionStart = wb_add_content.getSelectionStart();
		String topicText = getString(R.string.insert_topic);
		String topic = "#" + topicText + "#";
		wb_add_content.getText().insert(selectionStart, topic);
		int topicLength = topic.length();
		int end = selectionStart + topicLength;

		// This is always true, since the inserted text holds at least the two '#' characters.
		if (end > selectionStart) {
			int newStart = selectionStart + 1;
			int newEnd = end - 1;
			wb_add_content.setSelection(newStart, newEnd);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A request code of 0 is ignored, as is a null result intent, such as when the picker
		// returns nothing.
		if (requestCode == 0) {
			return;
		}
		if (data == null) {
			return;
		}

		if (requestCode == REQUEST_FRIEND) {
			String txt = data.getExtras().getString("nickname");
			String contentStr = wb_add_content.getText().toString();
			int startSelection = wb_add_content.getSelectionStart();
			// Inserts "@nickname " at the cursor and puts the cursor after the space. Example:
			// "hi" with the cursor at 2 and nickname "bob" becomes "hi@bob " with the cursor at 7.
			String preStr = contentStr.substring(0, startSelection) + "@" + txt
					+ " ";
			String nextStr = contentStr.substring(startSelection);
			String content = preStr + nextStr;
			wb_add_content.setText(content);
			wb_add_content.setSelection(preStr.length());
		}
	}

	/**
	 * Created when the activity is built on the main thread, so `handleMessage` runs there and may
	 * change views.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CANCELDIALOG:
				progressBar.setVisibility(View.INVISIBLE);
				String resultStr = msg.getData().getString("result");
				// Success means only that the reply contains the localized success string; any
				// other reply, including "", shows the fail toast and keeps the screen open.
				if (resultStr != null
						&& resultStr.contains(getString(R.string.success))) {
					showToast(getString(R.string.send_success));
					// After a successful send, the draft for this mode and weibo type is cleared
					// so it does not come back next time.
					if (comment_forward.equals("comment")) {
						getSharedPreferences("content",
								Activity.MODE_PRIVATE).edit().putString(
								"comment_" + Globals.k_weibo_type, "").commit();
					} else if (comment_forward.equals("forward")) {
						getSharedPreferences("content",
								Activity.MODE_PRIVATE).edit().putString(
								"forward_" + Globals.k_weibo_type, "")
								.commit();
					}
					WeiboCommentOrForwardActivity.this.finish();
				} else {
					showToast(getString(R.string.send_fail));
				}
				break;
			default:
				break;
			}
		}
	};

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Overwrites the draft for the current mode and type with the box text, even when that text is
	 * empty; an unknown mode stores nothing.
	 */
	private void saveDrafts() {
		if (comment_forward.equals("comment")) {
			getSharedPreferences("content", Activity.MODE_PRIVATE).edit()
					.putString("comment_" + Globals.k_weibo_type,
							wb_add_content.getText().toString()).commit();
		} else if (comment_forward.equals("forward")) {
			getSharedPreferences("content", Activity.MODE_PRIVATE).edit()
					.putString("forward_" + Globals.k_weibo_type,
							wb_add_content.getText().toString()).commit();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Saves before the default handling, which for Back finishes the activity, so the
			// draft is written first.
			saveDrafts();
		}
		return super.onKeyDown(keyCode, event);
	}
}
