package org.vv.business;

import android.os.Environment;

public class SDCardHelper {

	/**
	 * The app's folder on the SD card, ending with "/" so that file names can be appended.
	 */
	public static String getCacheDirInSDCard() {
		// Only builds the path; the folder is not created here.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/webradio/";
	}
}
