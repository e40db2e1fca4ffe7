/*
 * An ImageView subclass that adds only the constructor used for XML inflation.
 */
package com.selleto.costaintouch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ContactImage extends ImageView {

	public ContactImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
