/*
 * Shows the about screen. The about text is indented by eight spaces, and a version line built
 * from the addversion string plus Globals.client_version appears when that value is set. A back
 * image finishes the activity.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;

public class ReferenceActivity extends Activity {
	private TextView reference1;
	private ImageView backImage;
	private TextView addVersion;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reference);
		reference1 = (TextView) findViewById(R.id.reference1);
		reference1.setText("        "
				+ getResources().getString(R.string.about_content));
		addVersion = (TextView) findViewById(R.id.addversion);
		String version = Globals.client_version;
		// With a null version, the addversion view keeps whatever text the layout gives it.
		if (version != null) {
			addVersion.setText(getString(R.string.addversion) + version);
		}
		backImage = (ImageView) findViewById(R.id.backBtn);
		backImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReferenceActivity.this.finish();
			}
		});

	}

}
