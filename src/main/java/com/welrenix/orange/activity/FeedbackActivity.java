/*
 * Feedback form. It checks that an e-mail was entered, that a network is available and that the
 * text is not blank. It then sends both through Faceback.send on a worker thread while a progress
 * dialog is shown. The reply string is posted to sendHandler. The handler reads the reply's first
 * character as a status and the part after the first '&' as the message to show.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.net.Faceback;

public class FeedbackActivity extends Activity {

	private ImageView backImage;
	private ImageView sendImage;
	private EditText feedEdit;

	private ProgressDialog myDialog;
	private ConnectivityManager connManager;

	private final static int FEEDBACK_SEND_RESULT = 78;
	private String problem = "";
	private EditText emailEt = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		initView();
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
		sendImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The e-mail is only checked for being non-empty; its format is not validated.
				if(TextUtils.isEmpty(emailEt.getText())){
					Toast.makeText(FeedbackActivity.this, "请填写E-mail", Toast.LENGTH_SHORT)
					.show();
					return;
				}
				if (!isAccessNetwork()) {
					Toast.makeText(FeedbackActivity.this, getString(R.string.noNet), Toast.LENGTH_SHORT).show();
					return;
				}
				final String text = feedEdit.getText().toString();
				// Text made only of whitespace is rejected with a toast.
				if (!TextUtils.isEmpty(text) && !text.trim().equals("")) {
					showDialog();
					new Thread() {

						public void run() {
							String result = null;
							try {
								result = Faceback.send(text, emailEt.getText().toString());
							} catch (Exception e) {
								result = null;
								e.printStackTrace();
							} finally {
								// Posted from finally, so a message arrives even when sending
								// throws; a null result then shows the failure toast.
								Message msg = new Message();
								msg.what = FeedbackActivity.FEEDBACK_SEND_RESULT;
								msg.obj = result;
								sendHandler.sendMessage(msg);
							}
							super.run();
						}
					}.start();
				} else {
					showToast(getString(R.string.cannot_input_none));
				}
			}
		});
	}

	private void showDialog() {
		myDialog = new ProgressDialog(this);
		myDialog.setMessage(getString(R.string.submitting));
		myDialog.show();
	}

	private void initView() {
		feedEdit = (EditText) this.findViewById(R.id.edit);
		backImage = (ImageView) this.findViewById(R.id.backBtn);
		sendImage = (ImageView) this.findViewById(R.id.sendImage);
		emailEt = (EditText) this.findViewById(R.id.emailEt);
	}

	private boolean isAccessNetwork() {
		// No active network, or one that is not available, counts as offline.
		if ((connManager.getActiveNetworkInfo() == null)
				|| (!(connManager.getActiveNetworkInfo().isAvailable())))
			return false;
		return true;
	}

	Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			switch (msg.what) {
			case FEEDBACK_SEND_RESULT:
				if (result == null) {
					showToast(getString(R.string.publish_feedback_fail));
				} else {
					// For example, "1&Thanks" gives "Thanks"; with no '&', indexOf returns -1 and
					// the whole string is kept.
					problem = result.substring(result.indexOf("&") + 1,
							result.length());
					// Status "1" shows the message and closes the form. "0" shows it and keeps the
					// form open. Any other status shows the timeout text.
					if (result.substring(0, 1).equals("1")) {
						showToast(problem);
						finish();
					} else {
						if (result.substring(0, 1).equals("0")) {
							showToast(problem);
						} else {
							showToast(getString(R.string.net_timeout));
						}
					}
				}
				// Reached on every path of this case, so the dialog opened before sending is
				// always dismissed.
				myDialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void showToast(String backstr) {
		Toast.makeText(this, backstr, Toast.LENGTH_SHORT).show();
	}
}
