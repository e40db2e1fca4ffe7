/*
 * Maps a URL to a file in a given folder, named by Utils.MD5EncodeString of the URL; the
 * constructor and clear do nothing.
 */
package com.selleto.gtap.utils.image;

import android.content.Context;

import com.selleto.gtap.utils.Utils;

import java.io.File;

public class FileCache {

    public FileCache(Context context) {
    }

    public File getFile(File parent, String url) {
        String filename = Utils.MD5EncodeString(url);
        File f = new File(parent, filename);
        return f;
    }

    public void clear() {
    }
}
