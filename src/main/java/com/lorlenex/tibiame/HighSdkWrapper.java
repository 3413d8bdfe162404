package com.lorlenex.tibiame;

import java.io.File;

public class HighSdkWrapper {
	
	/**
	 * May return null; getDataPath then falls back to private storage.
	 */
	File getExternalFile(MainActivity activity){
		File sdcard_directory = activity.getExternalFilesDir(null);
		return sdcard_directory;
	}

}
