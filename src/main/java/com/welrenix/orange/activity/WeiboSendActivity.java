/*
 * Lets the user compose and post a Weibo message with an optional picture. onCreate fills the text
 * box from a saved draft or from intent extras and wires the buttons. A picture can come from the
 * camera, the gallery, or a background download of the share url that reports back to myHandler;
 * sendBitmap holds whatever will be uploaded. Pressing send runs WeiBoUtil.post on a worker
 * thread, which hands its result to myHandler as a CANCELDIALOG message; a reply containing the
 * success string clears the saved draft and closes the screen.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.ControlTextSize;
import com.welrenix.orange.util.WeiBoUtil;
import com.welrenix.orange.util.imageTask.ImageAsyncTask;

import dalvik.system.VMRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 微博写微博
 * 
 */
public class WeiboSendActivity extends Activity {
	private TextView title;
	private TextView size;
	private ImageButton btn_send, btn_cancel;
	private ImageView weibo_add_img;
	private EditText weibo_add_content;
	private ImageButton weibo_topicinsert_btn, weibo_imginsert_btn,
			weibo_friends_btn;// 插入话题、图片按钮
	private ProgressBar progressBar;

	/**
	 * Used only by the send button, to hide the keyboard before posting.
	 */
	InputMethodManager inputManager;

	/**
	 * Compared with onActivityResult's resultCode, where 0 is the platform's cancelled result, so
	 * a cancelled camera, gallery or friend pick is ignored.
	 */
	private final int NONE = 0;
	private final int PHOTOHRAPH = 1;// 拍照
	private final int PHOTOZOOM = 2; // 缩放
	private final int REQUEST_FRIEND = 200;
	private final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * bitmap is the displayed or scaled copy; sendBitmap is the one compressed and uploaded, and
	 * clearing it on long press drops the picture from the next send.
	 */
	private Bitmap bitmap, sendBitmap;
	/**
	 * True once a picture is attached or a share url download has started; it lets a post with
	 * empty text go through.
	 */
	private boolean isExistImg = false;
	private final int CANCELDIALOG = 4;
	private ImageAsyncTask task = null;
	private String from = null, id = null, cid = null, shareUrl;
	private final int RETRIEVE_IMAGE_FINISHED = 100;

	/**
	 * Written by the send worker thread and reset to null by the long-press handler on the UI
	 * thread.
	 */
	private InputStream inputStream = null;

	private ControlTextSize controlTextSize;

	/**
	 * Set only when a quoted article has a description; it is passed as the last argument of every
	 * WeiBoUtil.post call.
	 */
	private String sourceStr = null;

	private boolean isCollections = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_weibo_send);
		// Asks the Dalvik runtime for a minimum heap of 8 MB (8 * 1024 * 1024 bytes) before any
		// bitmap is decoded here.
		VMRuntime.getRuntime().setMinimumHeapSize(8 * 1024 * 1024);
		// findViews must run first, because initDatas and clickEvents use the widget fields it
		// sets.
		findViews();
		initDatas();
		clickEvents();
	}

	// 初始化
	private void findViews() {
		title = (TextView) findViewById(R.id.tv_title);
		size = (TextView) findViewById(R.id.weibo_add_size);
		btn_send = (ImageButton) findViewById(R.id.btn_send);
		btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
		weibo_add_img = (ImageView) findViewById(R.id.weibo_add_img);
		weibo_add_content = (EditText) findViewById(R.id.weibo_add_content);
		weibo_topicinsert_btn = (ImageButton) findViewById(R.id.weibo_topicinsert_btn);
		weibo_imginsert_btn = (ImageButton) findViewById(R.id.weibo_imginsert_btn);
		weibo_friends_btn = (ImageButton) findViewById(R.id.weibo_friends_btn);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	private void initDatas() {
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// The "from" extra must be present: it is compared with equals here, on send and on the
		// back key, so a missing value throws.
		from = this.getIntent().getStringExtra("from");
		controlTextSize = new ControlTextSize(weibo_add_content, size);
		// ControlTextSize watches the text and updates the size label; the send button later asks
		// it whether the 140 limit is passed.
		weibo_add_content.addTextChangedListener(controlTextSize);

		String content = "";
		// "weibo" restores the draft saved by onKeyDown under "send_" plus the current weibo type;
		// any other source starts from preset text.
		if (from.equals("weibo")) {// 写微博草稿内容
			SharedPreferences prefs = getSharedPreferences("content",
					Activity.MODE_PRIVATE);
			content = prefs.getString("send_" + Globals.k_weibo_type, "");
		} else {
			if (from.equals("weiboImageCollenction")) {// 写图片专辑，不要作为引用
				content = "分享图片";
			} else {// 引用
				id = this.getIntent().getStringExtra("id");
				isCollections = this.getIntent().getBooleanExtra("isCollections",
						false);
				if (isCollections) {
					title.setText(getString(R.string.forward_pic));
				} else {
					title.setText(getString(R.string.forward_article));
				}
				String imgdescription = this.getIntent().getStringExtra(
						"imgdescription");
				String description = this.getIntent().getStringExtra("description");
				if (isCollections) {// 是图片，没有图片描述显示默认分享图片
					if (imgdescription != null)
						content = imgdescription;
					else
						content = "分享图片";
				} else { // 不是图片，有描述内容
					if (description != null) {
						content = getString(R.string.add_information);
						// With description "D" and add_information "A" this gives "【D】A ", then
						// "#S#" is appended for source "S" unless the caller is "archive".
						content = "【" + description + "】" + content + " ";
						sourceStr = this.getIntent().getStringExtra("source");
						if (sourceStr != null && !from.equals("archive")) {
							content+="#"+sourceStr+"#";
						}
					}
				}
				cid = this.getIntent().getStringExtra("cid");
			}
			shareUrl = this.getIntent().getStringExtra("url");
			// The download starts at once and isExistImg is set before it finishes; its bitmap
			// arrives later as a RETRIEVE_IMAGE_FINISHED message.
			if (shareUrl != null && !shareUrl.equals("")) {
				task = new ImageAsyncTask(myHandler);
				task.execute(shareUrl);
				isExistImg = true;
			}
		}
		weibo_add_content.setText(content);
		// Puts the cursor after the preset text so typing continues at its end.
		weibo_add_content.setSelection(content.length());
	}

	/**
	 * Inserts "#topic#" at the cursor and selects only the topic words, so the next keystroke
	 * replaces them. With the cursor at 3 and a 4-character topic, the inserted text is 6 long,
	 * end is 9 and the selection runs from 4 to 8.
	 */
	private void appendTopic() {
		int selectionStart = weibo_add_content.getSelectionStart();// 获取当前所在位置
		String insertTopic = getString(R.string.insert_topic);
		String topicText = "#" + insertTopic + "#";
		weibo_add_content.getText().insert(selectionStart, topicText);
		int topicLength = topicText.length();
		int end = selectionStart + topicLength;
		// Always true, since the inserted text holds at least the two hash signs.
		if (end > selectionStart) {
			int selectStart = selectionStart + 1;
			int selectEnd = end - 1;
			weibo_add_content.setSelection(selectStart, selectEnd);
		}
	}

	// 添加事件监听处理
	private void clickEvents() {
		weibo_add_img.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (isExistImg) {
					weibo_add_img.setImageBitmap(null);
					inputStream = null;
					sendBitmap = null;
					isExistImg = false;
				}
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});

		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				inputManager.hideSoftInputFromWindow(
						weibo_add_content.getWindowToken(), 0);
				// The checks run in order: network first, then empty post with no picture, then
				// the 140 limit; each failure shows a toast and sends nothing.
				if (!ConnectivityManagerUtil.isAccessNetwork(WeiboSendActivity.this)) { // 检测网络
					showToast(getString(R.string.noNet));
					return;
				}
				String content = weibo_add_content.getText().toString();
				if (content.length() == 0 && !isExistImg) {
					showToast(getString(R.string.write_nothing));
					return;
				}
				if (controlTextSize.isMore140()) {
					showToast(getString(R.string.write_more140));
					return;
				}
				progressBar.setVisibility(View.VISIBLE);
				// The final copy lets the worker thread read the text without touching the
				// EditText off the UI thread.
				final String contentCopy = content;
				Thread thread = new Thread(new Runnable() {
					public void run() {
						String result = null;
						try {
							// The upload stream is built afresh from sendBitmap for each send, as a
							// JPEG at quality 70, since a send reads it to its end and the picture
							// may have changed since. A long press on the image clears both.
							if (isExistImg && sendBitmap != null) {
								ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
								sendBitmap.compress(Bitmap.CompressFormat.JPEG,
										70, outputstream);
								inputStream = new ByteArrayInputStream(
										outputstream.toByteArray());
							}
							// Plain posts and picture-album posts pass null for from, id and cid,
							// as do collection forwards; other forwards pass them so the post
							// refers to the source item.
							if (from.equals("weiboImageCollenction")
									|| from.equals("weibo")) {
								result = WeiBoUtil
										.post(Globals.k_weibo_type,
												contentCopy, null, inputStream,
												null, null, null, sourceStr);
							} else {
								if (isCollections)
									result = WeiBoUtil
											.post(Globals.k_weibo_type,
													contentCopy, null,
													inputStream, null, null,
													null, sourceStr);
								else {
									if (from.equals("archive")
											&& sourceStr != null)
										result = WeiBoUtil.post(
												Globals.k_weibo_type,
												contentCopy, null, inputStream,
												from, id, cid, sourceStr);
									else
										result = WeiBoUtil
												.post(Globals.k_weibo_type,
														contentCopy, null,
														inputStream, from, id,
														cid, sourceStr);
								}
							}
							if (result == null)
								result = "";
						} catch (Exception e) {
							// A failed post and a null reply both become "", which the handler
							// reports as a failed send.
							result = null;
						} finally {
							if (result == null)
								result = "";
							Bundle bundle = new Bundle();
							bundle.putString("result", result);
							Message msg = new Message();
							msg.what = CANCELDIALOG;
							msg.setData(bundle);
							// Results go through myHandler because only the UI thread may hide the
							// progress bar, show toasts or finish the activity.
							myHandler.sendMessage(msg);
						}
					}
				});
				thread.start();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果线程执行中关闭当前窗口或者点取消时处理
				if ((task != null)
						&& (task.getStatus() == AsyncTask.Status.RUNNING || task
								.getStatus() == AsyncTask.Status.PENDING)) {
					task.cancel(true);
					task = null;
				}
				finish();
			}
		});

		weibo_topicinsert_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content_txt = weibo_add_content.getText().toString();
				// 光标所在位置
				int endSelection = weibo_add_content.getSelectionEnd();
				String insertTxt = getString(R.string.insert_topic);
				// 检测字数
				if (!size.getText().equals("0")) { // 字数检测没有超过140
					// If the text has no "##" and no "#topic#" yet, a full placeholder topic is
					// inserted; otherwise an empty "##" goes in at the cursor.
					if (content_txt.indexOf("##") == -1
							&& content_txt.indexOf("#"
									+ getString(R.string.insert_topic) + "#") == -1) {
						appendTopic();
					} else {
						insertTxt = "##";
						System.out.println("endSelection::" + endSelection);
						if (endSelection >= 0) {
							content_txt = content_txt
									.substring(0, endSelection)
									+ insertTxt
									+ content_txt.substring(endSelection);
							weibo_add_content.setText(content_txt);
							// endSelection + 1 puts the cursor between the two inserted hash
							// signs, ready for typing the topic.
							weibo_add_content.setSelection(endSelection + 1);
						}
					}
				}
			}
		});

		weibo_imginsert_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] selectImg = {
						getString(R.string.shoot_picture),
						getString(R.string.album) };
				new AlertDialog.Builder(WeiboSendActivity.this)
						.setTitle(getString(R.string.setting))
						.setItems(selectImg,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Item 0 opens the camera and item 1 the gallery; each
										// request code picks the branch in onActivityResult.
										switch (which) {
										case 0:
											Intent imageCaptureIntent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											startActivityForResult(
													imageCaptureIntent,
													PHOTOHRAPH);
											break;
										case 1:
											Intent intent = new Intent(
													Intent.ACTION_PICK, null);
											intent.setDataAndType(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													IMAGE_UNSPECIFIED);
											startActivityForResult(intent,
													PHOTOZOOM);
											break;
										default:
											break;
										}
									}
								}).show();
			}
		});

		weibo_friends_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WeiboSendActivity.this,
						WeiboFriendActivity.class);
				intent.putExtra("isFromWeiboSend", true);
				// The chosen nickname comes back through onActivityResult under REQUEST_FRIEND.
				startActivityForResult(intent, REQUEST_FRIEND);
			}
		});
	}

	/**
	 * Keeps in bitmap a copy scaled down to at most 500 pixels wide, keeping the aspect ratio; a
	 * 1000 by 800 image gives scale 0.5 and a 500 by 400 copy. A null argument changes nothing.
	 */
	private void snapMyPic(Bitmap bmap) {
		if (bmap == null) {
			return;
		}
		bitmap = bmap;
		// 对图片压缩处理
		float mScale = 1;
		int w = bmap.getWidth();
		int h = bmap.getHeight();
		if (w > 500) {
			mScale = (float) 500 / w;
		}
		if (mScale != 1) {
			Matrix matrix = new Matrix();
			matrix.postScale(mScale, mScale);
			bitmap = Bitmap
					.createBitmap(bmap, 0, 0, w, h, matrix,
							true);
		}
		weibo_add_img.setImageBitmap(bmap);
		String content = weibo_add_content.getText().toString();
		// An empty text box gets the default caption, and the cursor goes to its end (4
		// characters).
		if (content.equals("")) {
			weibo_add_content.setText("分享图片");
			weibo_add_content.setSelection(4);
		}
		isExistImg = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == NONE)
			return;

		// 拍照
		if (requestCode == PHOTOHRAPH) {
			if (data != null) {

				// The camera returns its picture as the "data" extra; without it nothing is
				// attached and no toast is shown.
				if (data.hasExtra("data")) {

					Bitmap bp = (Bitmap) data.getParcelableExtra("data");

					sendBitmap = bp;

					snapMyPic(bp);
				}

			} else
				showToast(getString(R.string.shoot_fail));
		}
		// 读取相册缩放图片
		if (requestCode == PHOTOZOOM) {
			if (data != null) {
				try {
					ContentResolver cr = this.getContentResolver();
					Uri uri = data.getData();
					InputStream is = cr.openInputStream(Uri.parse(uri
							.toString()));
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Decodes at half width and height, a quarter of the pixels: a 2000 by 1500
					// photo becomes 1000 by 750, and snapMyPic then scales its copy to 500 by 375.
					opts.inSampleSize = 2;

					Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);

					sendBitmap = bitmap;
					is.close();

					snapMyPic(bitmap);
				} catch (IOException e) {
					showToast(getString(R.string.read_album_fail));
				}
			} else
				showToast(getString(R.string.read_album_fail));
		}

		if (requestCode == REQUEST_FRIEND) {// 从好友列表“@”
			// Inserts "@nickname " at the cursor start: text "hi" with the cursor at 2 and
			// nickname "Bo" becomes "hi@Bo ", and the cursor moves to 6, after the space.
			String txt = data.getExtras().getString("nickname");
			String content = weibo_add_content.getText().toString();
			int startSelection = weibo_add_content.getSelectionStart();
			String preStr = content.substring(0, startSelection)
					+ "@" + txt + " ";
			String nextStr = content.substring(startSelection);
			content = preStr+nextStr;
			weibo_add_content.setText(content);
			weibo_add_content.setSelection(preStr.length());
		}
	}

	// 消息处理
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 请求网络
			case CANCELDIALOG:
				progressBar.setVisibility(View.INVISIBLE);
				String resultStr = msg.getData().getString("result");
				// Success is judged by the reply text containing the success string resource, not
				// by any status code.
				if (resultStr != null && resultStr.contains(getString(R.string.success))) {
					showToast(getString(R.string.send_success));
					SharedPreferences prefs = getSharedPreferences("content",
							Activity.MODE_PRIVATE);
					// Clears the saved draft so the next "weibo" compose starts empty.
					prefs.edit().putString("send_" + Globals.k_weibo_type, "")
							.commit();
					finish();
				} else
					showToast(getString(R.string.send_fail));
				break;
			// 图片获取成功
			case RETRIEVE_IMAGE_FINISHED:
				// A null object means the share image download failed; the text and isExistImg
				// stay as they were.
				if (msg.obj == null) {
					showToast(getString(R.string.pic_load_fail));
				} else {
					bitmap = (Bitmap) msg.obj;
					// The downloaded picture becomes the upload picture, in place of any earlier
					// one.
					sendBitmap = bitmap;
					weibo_add_img.setImageBitmap(bitmap);
					String content = weibo_add_content.getText().toString();
					if (content.equals("")) {
						weibo_add_content.setText("分享图片");
						weibo_add_content.setSelection(4);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	// Toast显示
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// 重写按键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves the current text as the draft on back, but only for plain posts; forwards keep
		// none. Returning the superclass result keeps the normal back behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && from.equals("weibo")) {
			SharedPreferences prefs = getSharedPreferences("content",
					Activity.MODE_PRIVATE);
			prefs.edit()
					.putString("send_" + Globals.k_weibo_type,
							weibo_add_content.getText().toString()).commit();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 销毁
	@Override
	protected void onDestroy() {
		// 如果线程执行中关闭当前窗口或者点取消时处理
		if ((task != null)
				&& (task.getStatus() == AsyncTask.Status.RUNNING || task
						.getStatus() == AsyncTask.Status.PENDING)) {
			task.cancel(true);
			task = null;
		}
		super.onDestroy();
	}
}
