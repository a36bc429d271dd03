/*
 * The cocos2d-x activity, which records itself in a static field when created and lets any thread
 * show a toast by posting to the UI thread.
 */
package org.cocos2dx.NautilusCricket2014;

import android.os.Bundle;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. FacebookWrapper reaches it through pInstance.
 */
public class NautilusCricket2014 extends Cocos2dxActivity {
	public static NautilusCricket2014 pInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate and never cleared, so it holds the most recently created
		// activity.
		pInstance = this;
	}

	/**
	 * Shows a short toast on the UI thread; callers may be on any thread.
	 */
	public void toastMsg(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(NautilusCricket2014.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
