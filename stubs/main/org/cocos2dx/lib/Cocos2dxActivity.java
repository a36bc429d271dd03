/*
 * Stand-in for the cocos2d-x engine's activity: a plain Activity whose GL thread is the UI
 * thread. The engine itself (its GL view and renderer) is not part of this build.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	/**
	 * Runs the task on the UI thread; cocos2d-x queues it on the GL thread.
	 */
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
