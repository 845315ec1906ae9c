/*
 * Reports a device as rooted as soon as any path in the su_files string array resource names an
 * existing file that is not a directory.
 */
package com.dalsano.authenticator.keystore;

import android.app.Activity;
import android.util.Log;

import com.dalsano.authenticator.R;

import java.io.File;

public class RootDetector {

    public static boolean isDeviceRooted(Activity activity) {
        for (String path : activity.getResources().getStringArray(R.array.su_files)) {
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                Log.e("Utils", "SU found : " + file);
                return true;
            }
        }
        return false;
    }


}
