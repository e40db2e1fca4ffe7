package com.selleto.costaintouch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The message list of the chat screen (layout id messagesList).
 */
public class ChatListView extends ListView {

	/**
	 * This two-argument constructor is the one the layout uses to inflate the view.
	 */
	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
