/*
 * Result of getLocalTsTimeThumbnail: public play time (default 0) and bitmap (default null).
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

public class LocalTsParser {

	public int playTime = 0;
	public Bitmap bitmap = null;
	
	public int getPlayTime() {
		return playTime;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	
}
