/*
 * Copies a picture from a URL into a file named by an id, on a new thread for each call, so the
 * call returns before the file is written.
 */
package org.cocos2dx.NautilusCricket2014;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Keeps Facebook pictures in the app's files directory as <id>.png, where the native game loads
 * them by the id that FacebookWrapper hands it.
 */
public class ImageUtilities {
	private Context mContext;

	public ImageUtilities(Context context) {
		mContext = context;
	}

	/**
	 * Downloads off the UI thread. replace is set for the player's own picture; a friend's
	 * picture already cached is kept.
	 */
	public void cacheImage(final String url, String id, boolean replace) {
		final File file = new File(mContext.getFilesDir(), id + ".png");
		if (file.exists() && !replace)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(file);
					// Copies in 4 KB chunks, writing only as many bytes as each read returned.
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) > 0)
						out.write(buffer, 0, read);
					out.close();
					in.close();
				} catch (IOException e) {
					Log.d("ImageUtilities", "cacheImage::" + url + " " + e);
					// Removes a partly written file, which the exists check would otherwise keep
					// as cached for good unless replace is set.
					file.delete();
				}
			}
		}).start();
	}
}
