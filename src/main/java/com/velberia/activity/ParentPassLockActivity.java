package com.velberia.activity;

import android.app.Activity;

public class ParentPassLockActivity extends Activity {

	/**
	 * Empty hook; MyDocumentShareDocument calls it from onRestart.
	 */
	protected void onReturnActivity() {
		
	}

}
