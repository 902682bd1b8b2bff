/*
 * Base screen class whose creation step only passes the saved state on to the platform Activity.
 */
package com.obmenia.mhtpad.base;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
