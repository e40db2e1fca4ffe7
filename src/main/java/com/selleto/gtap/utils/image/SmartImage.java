/*
 * Declares a single operation that yields a Bitmap for a given Context.
 */
package com.selleto.gtap.utils.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
    public Bitmap getBitmap(Context context);
}
