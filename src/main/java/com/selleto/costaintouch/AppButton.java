/*
 * A Button that also holds a reference to a ViewGroup, set and returned by its accessors and not
 * read elsewhere in this class.
 */
package com.selleto.costaintouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

public class AppButton extends Button {
	private ViewGroup container;

	public AppButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewGroup getContainer() {
		return container;
	}

	public void setContainer(ViewGroup container) {
		this.container = container;
	}
}
