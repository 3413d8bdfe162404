/*
 * Returns the activity's app-specific external files directory, possibly null.
 */
package com.lorlenex.tibiame;

import java.io.File;

public class HighSdkWrapper {
	
	File getExternalFile(MainActivity activity){
		return activity.getExternalFilesDir(null);
	}

}
