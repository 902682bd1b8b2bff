/*
 * Stand-in for the zxing camera scanner (a device, not rebuilt here): a plain screen whose text
 * field stands for what the camera reads. OK returns RESULT_OK with the text under "result";
 * cancel (or back) returns RESULT_CANCELED.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
	public EditText scanned;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		scanned = new EditText(this);
		scanned.setHint("{\"ip\":\"...\"}");
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra("result", scanned.getText().toString()));
			finish();
		});
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		layout.addView(scanned);
		layout.addView(ok);
		layout.addView(cancel);
		setContentView(layout);
	}
}
