/*
 * Shows the home layout, and a tap on the reset view calls ClearConfig on a new SharedConfig for
 * this activity.
 */
package com.pelvelia.ninepatch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class HomeActivity extends Activity implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		SharedConfig config = new SharedConfig(this);
		config.ClearConfig();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
				
		findViewById(R.id.reset).setOnClickListener(this);
	}
}
