/*
 * Supplies the rows of a chat list for one user id from the local chat table. refresh() loads the
 * newest messages, up to a limit, in oldest-first order, and records where each new calendar day
 * starts; getView() then binds each row. Each row uses one of three layouts: an outgoing message,
 * an incoming message, or a friendship request. Incoming messages that start with "//mmsg" carry
 * JSON describing an image, audio or video file, which is downloaded and then opened in an
 * external viewer on click. The fields message, isCall and messageType are rewritten at the start
 * of every getView() call and read by the setup helpers, so those helpers only see correct values
 * while getView() is binding a row.
 */
package com.selleto.costaintouch.chatvoip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selleto.costaintouch.AppButton;
import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.UIUtils;
import com.selleto.costaintouch.chatvoip.fragments.ChatFragment;
import com.selleto.costaintouch.chatvoip.fragments.ChatVoipFragment;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.Datetime;
import com.selleto.gtap.utils.IOUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatVoipChatAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Page size taken from the "MaxChatMessages" configuration entry in the constructor, falling
	 * back to ChatFragment.MAX_CHAT_MESSAGES when reading it fails.
	 */
	private int maxChatMessages = ChatFragment.MAX_CHAT_MESSAGES;
	/**
	 * Row limit used by refresh(); each click on the load-more button adds maxChatMessages, so a
	 * page size of 20 gives limits of 20, 40, 60 and so on.
	 */
	private int currentMaxChatMessages = ChatFragment.MAX_CHAT_MESSAGES;
	/**
	 * Set by refresh() when the user has more stored messages than currentMaxChatMessages; only
	 * then does row 0 show the load-more button.
	 */
	private boolean viewMoreMessagesBtn;
	/**
	 * Item being bound; set by getView() and read by the setup helpers.
	 */
	JSONObject message;
	ChatVoipActivity ctx;
	AppLabel appLabel;
	AppButton btn;
	ImageView image;
	Bitmap bitmap = null;
	/**
	 * Adapter positions where a new day starts, rebuilt by each refresh(); getView() shows the day
	 * separator only at these positions.
	 */
	ArrayList<Integer> separatorPosition;
	/**
	 * True for call records (types 4 and 5), which reuse the outgoing and incoming layouts with a
	 * phone icon.
	 */
	boolean isCall = false;
	String messageType = "";
	private String userId;

	/**
	 * The context must be a ChatVoipActivity, or the cast below throws ClassCastException.
	 */
	public ChatVoipChatAdapter(Context context, String userId) {
		super(context, 0);
		this.ctx = (ChatVoipActivity) context;
		this.userId = userId;
		separatorPosition = new ArrayList<Integer>();
		try {
			maxChatMessages = ctx.getApp().getConfiguration().getInt("MaxChatMessages");
		} catch (Exception ex) {
			// The error is reported and the default page size is kept, so the adapter still loads.
			ctx.error(ex);
			maxChatMessages = ChatFragment.MAX_CHAT_MESSAGES;
		}
		currentMaxChatMessages = maxChatMessages;
		viewMoreMessagesBtn = false;
		// The adapter is filled as soon as it is created.
		refresh();
	}

	/**
	 * Rebuilds the whole item list from the database, then notifies the list view.
	 */
	public void refresh() {
		// The friend's avatar is loaded only once and reused for every incoming and friendship
		// row.
		if (bitmap == null)
			bitmap = ChatVoipUiUtils.getUserBitmap(ctx, userId);
		try {
			// Compares the stored row count with the limit: for example, 25 rows with a limit of
			// 20 turns the load-more button on, while 20 rows turns it off.
			if (ctx.db().query("select count(*) as count from chat where uid = ? ", new String[] { userId })
					.getJSONObject(0).getInt("count") > currentMaxChatMessages)
				viewMoreMessagesBtn = true;
			else
				viewMoreMessagesBtn = false;
		} catch (Exception e) {
			// When the count query fails, the previous button state is kept.
			ctx.error(e);
		}
		// Both lists are cleared together so that the separator positions always index into the
		// freshly added items.
		clear();
		separatorPosition.clear();
		try {
			// Sorting newest first means the LIMIT keeps the most recent rows; ties on rid fall
			// back to timestamp and then id.
			JSONArray messages = ctx.db()
					.query(
							"select * from chat where uid = ? order by rid desc, timestamp desc,id desc limit "
									+ currentMaxChatMessages, new String[] { userId });
			String date = "";
			String currentDate;
			int l = 0;
			// Walks the result backwards so items are added oldest first and the newest message
			// ends up at the bottom.
			for (int i = messages.length() - 1; i >= 0; i--) {
				// Days are compared as dd/MM/yyyy, and date starts empty, so the first item always
				// gets a separator. For example, messages on the 1st, the 1st and the 2nd give
				// separators at positions 0 and 2.
				currentDate = new Datetime(messages.getJSONObject(i).getString("timestamp")).format("dd/MM/yyyy");
				if (!date.equals(currentDate)) {
					separatorPosition.add(l);
					date = currentDate;
				}
				l++;
				Log.v("mylog", "add messages=" + messages.getJSONObject(i));
				add(messages.getJSONObject(i));
			}
		} catch (Exception e) {
			ctx.error(e);
		}
		// Called even when a query failed, so the list shows whatever was added up to that point.
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		message = getItem(position);

		// A recycled row keeps the state of its previous item, so every section below sets its
		// visibility explicitly.
		if (convertView == null)
			convertView = LayoutInflater.from(ctx).inflate(R.layout.chatvoip_chat_message, null);

		// Only the first row can carry the load-more button, and only while older messages remain.
		if (position == 0 && viewMoreMessagesBtn) {
			ctx.setSize((ViewGroup) convertView.findViewById(R.id.chat_load_more_messages), 640, 80);
			((ViewGroup) convertView.findViewById(R.id.chat_load_more_messages)).setVisibility(View.VISIBLE);
			((ViewGroup) convertView.findViewById(R.id.chat_load_more_messages)).removeAllViews();
			AppButton more = UIUtils.addBtn(ctx, R.color.bg_header_blue,
					AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal,
					(ViewGroup) convertView.findViewById(R.id.chat_load_more_messages), "history_load_more", 190, 0,
					260, 80);
			ctx.setMargin((ViewGroup) convertView.findViewById(R.id.chat_load_more_messages), 0, 5, 0, 5);
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Widens the window by one page and reloads; refresh() recomputes both
					// viewMoreMessagesBtn and the separator positions.
					currentMaxChatMessages += maxChatMessages;
					refresh();
				}
			});
		} else
			((ViewGroup) convertView.findViewById(R.id.chat_load_more_messages)).setVisibility(View.GONE);

		if (!separatorPosition.contains(position))
			((ViewGroup) convertView.findViewById(R.id.chat_day_separator_container)).setVisibility(View.GONE);
		else {
			((ViewGroup) convertView.findViewById(R.id.chat_day_separator_container)).setVisibility(View.VISIBLE);
			ctx.setFrame((ViewGroup) convertView.findViewById(R.id.chat_day_separator_container), 170, 0, 300, 56);
			try {
				AppLabel separator = (AppLabel) convertView.findViewById(R.id.chat_day_separator);
				String currentDate = new Datetime(message.getString("timestamp")).format("EEEE, dd MMMM");
				String today = new Datetime(System.currentTimeMillis()).format("EEEE, dd MMMM");
				// Yesterday is taken as the current time minus 86,400,000 ms (24 hours).
				String yesterday = new Datetime(System.currentTimeMillis() - (24 * 60 * 60 * 1000))
						.format("EEEE, dd MMMM");
				if (currentDate.equals(today))
					separator.setLabelKey(ctx, "history_today", AppLabel.AppLabelStyle.AppLabelStyleChatVoipDaySeparator);
				else if (currentDate.equals(yesterday))
					separator.setLabelKey(ctx, "history_yesterday", AppLabel.AppLabelStyle.AppLabelStyleChatVoipDaySeparator);
				else
					separator.setLabelKey(ctx, "", AppLabel.AppLabelStyle.AppLabelStyleChatVoipDaySeparator);
				separator.setup(ctx);
				// For dates other than today and yesterday, the label is given an empty key and
				// the formatted date, such as a weekday followed by day and month, is written
				// after setup().
				if (!currentDate.equals(today) && !currentDate.equals(yesterday))
					separator.setText(currentDate);
			} catch (JSONException e) {
				ctx.error(e);
			}
		}
		// Hidden on every bind; only the incoming media cases show it again while a download runs.
		convertView.findViewById(R.id.pb_friend_message).setVisibility(View.GONE);
		try {

			messageType = message.getString("type");

			// Call records 4 and 5 are rewritten to message types 1 and 2, so they go through the
			// outgoing and incoming setup with isCall set.
			if (messageType.equals("4")) {
				// Outgoing Call.
				messageType = "1";
				isCall = true;
			} else if (messageType.equals("5")) {
				// Incoming Call.
				messageType = "2";
				isCall = true;
			} else
				isCall = false;

			// Types 3 and 6 are friendship rows. Any other type skips layout setup, so a recycled
			// view keeps its earlier layout.
			if (messageType.equals("3") || messageType.equals("6"))
				setupMessageFriend(convertView);
			else if (messageType.equals("1"))
				setupOutgoingMessage(convertView);
			else if (messageType.equals("2"))
				setupIncomingMessage(convertView);

		} catch (Exception e) {
			// On any failure the row's view is returned as far as it was bound.
			ctx.error(e);
		}
		return convertView;
	}

	private void setupMessageIcon(TextView messageIcon, Drawable drawable) {
		messageIcon.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}

	private void setupOutgoingMessage(View convertView) throws Exception {
		setLayout(convertView, 1);

		image = (ImageView) convertView.findViewById(R.id.me_message_state);

		// Delivery state icon for ordinary messages: state 1 and state 2 have their own icons, and
		// any other value shows the third.
		if (!isCall && image != null) {
			image.setVisibility(View.VISIBLE);
			int state_value = message.getInt("state");
			if (state_value == 1) {
				image.setImageResource(R.drawable.chatvoip_message_state_1);
			} else if (state_value == 2)
				image.setImageResource(R.drawable.chatvoip_message_state_2);
			else
				image.setImageResource(R.drawable.chatvoip_message_state_3);
		} else
			image.setVisibility(View.GONE);

		try {
			TextView textView = (TextView) convertView.findViewById(R.id.me_message);
			ctx.getApp().setNormalFont(textView);
			// Icon
			if (isCall)
				textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(
						R.drawable.phone_ico_white), null, null, null);
			else
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			// Text
			if (textView != null && message.getString("message") != null) {
				// A call record's text is a translation key; the translated text has "missing_"
				// removed and gets three leading spaces to set it off from the phone icon.
				if (isCall)
					textView.setText("   "
							+ ctx.getApp().tr(message.getString("message")).replace("missing_", ""));
				else if (message.getString("message").equalsIgnoreCase("friend_accepted") || message.getString("message").equalsIgnoreCase("friend_blocked")) {
					textView.setText(ctx.getApp().tr(message.getString("message")));
				} else
					textView.setText(message.getString("message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView textView = (TextView) convertView.findViewById(R.id.me_hourAndMinute);
		ctx.getApp().setNormalFont(textView);
		if (textView != null)
			textView.setText(new Datetime(message.getString("timestamp")).format("HH:mm"));

	}

	private void setupIncomingMessage(View convertView) throws Exception {
		setLayout(convertView, 2);

		String msg = message.getString("message");
		String msgText;
		String msgUrl = "";
		long msgLength = 0;
		MessageType msgType;
		// substring(7) drops the six-character prefix and the one character after it, leaving the
		// JSON. That JSON must hold type, text, url and length, and type must match a MessageType
		// name exactly, or valueOf throws and getView() reports the error.
		if (msg.startsWith("//mmsg")) {
			msg = msg.substring(7);
			JSONObject obj = new JSONObject(msg);
			msgType = MessageType.valueOf(obj.getString("type"));
			msgText = obj.getString("text");
			msgUrl = obj.getString("url");
			msgLength = obj.getLong("length");
		} else {
			// A plain message shows its stored text with no attachment.
			msgType = MessageType.TextOnly;
			msgText = message.getString("message");
		}

		try {
			image = (ImageView) convertView.findViewById(R.id.friend_thumb);
			image.setImageBitmap(bitmap);
		} catch (Exception e) {
			ctx.error(e);
		}

		try {
			final TextView textView = (TextView) convertView.findViewById(R.id.friend_message);
			ctx.getApp().setNormalFont(textView);

			final ProgressBar pbLoadFile = (ProgressBar) convertView.findViewById(R.id.pb_friend_message);
			pbLoadFile.setVisibility(View.GONE);
			// A recycled row must not keep the click of a media message it showed before.
			textView.setOnClickListener(null);
			final String s = msgText;
			final File f;

			// Each media case shows a placeholder icon and the progress bar, then starts a
			// download. The success callback installs the media icon and click handler, and the
			// failure callback installs an error icon; both rewrite the text.
			switch (msgType) {
			case TextOnly:
				if (isCall)
					textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(
							R.drawable.phone_ico_black), null, null, null);
				else
					textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				break;
			case WithImage:
				if (!msgUrl.equals("")) {
					// Images are downloaded on every bind, unlike audio below, which is reused
					// when the file already exists.
					f = ctx.getMessageFile(msgUrl);
					textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(
							R.drawable.btn_notification_placeholder), null, null, null);
					pbLoadFile.setVisibility(View.VISIBLE);
					// The file loader receives the app's devUrl() form of the url, the folder of
					// the local file, and the expected length from the JSON.
					ctx.getApp().fileLoader.downloadFile(ctx.getApp().devUrl(msgUrl), convertView,
							f.getParentFile(), msgLength, new CallBack() {
								@Override
								public boolean execute(Object... arg0) throws RuntimeException {
									pbLoadFile.setVisibility(View.GONE);
									setupImage(textView, f);
									setupTextMessage(textView, s);
									return false;
								}
							}, new CallBack() {
								@Override
								public boolean execute(Object... arg0) throws RuntimeException {
									pbLoadFile.setVisibility(View.GONE);
									textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.btn_multimedia_error), null, null, null);
									setupTextMessage(textView, s);
									return false;
								}
							});
				}

				break;
			case WithAudio:
				if (!msgUrl.equals("")) {
					f = ctx.getMessageFile(msgUrl);
					// An audio file that is already stored is wired up at once, with no download.
					if (f.exists())
						setupAudio(textView, f);
					else {
						textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(
								R.drawable.btn_notification_placeholder), null, null, null);
						pbLoadFile.setVisibility(View.VISIBLE);
						ctx.getApp().fileLoader.downloadFile(ctx.getApp().devUrl(msgUrl), convertView,
								f.getParentFile(), msgLength, new CallBack() {
									@Override
									public boolean execute(Object... arg0) throws RuntimeException {
										pbLoadFile.setVisibility(View.GONE);
										setupAudio(textView, f);
										setupTextMessage(textView, s);
										return false;
									}
								}, new CallBack() {
									@Override
									public boolean execute(Object... arg0) throws RuntimeException {
										pbLoadFile.setVisibility(View.GONE);
										textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.btn_multimedia_error), null, null, null);
										setupTextMessage(textView, s);
										return false;
									}
								});
					}
				}

				break;
			case WithVideo:
				if (!msgUrl.equals("")) {
					f = ctx.getMessageFile(msgUrl);
					textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(
							R.drawable.btn_notification_placeholder), null, null, null);
					pbLoadFile.setVisibility(View.VISIBLE);
					ctx.getApp().fileLoader.downloadFile(ctx.getApp().devUrl(msgUrl), convertView,
							f.getParentFile(), msgLength, new CallBack() {
								@Override
								public boolean execute(Object... arg0) throws RuntimeException {
									pbLoadFile.setVisibility(View.GONE);
									setupVideo(textView, f);
									setupTextMessage(textView, s);
									return false;
								}
							}, new CallBack() {
								@Override
								public boolean execute(Object... arg0) throws RuntimeException {
									pbLoadFile.setVisibility(View.GONE);
									textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.btn_multimedia_error), null, null, null);
									setupTextMessage(textView, s);
									return false;
								}
							});
				}
				break;
			}

			// Sets the text right away; the download callbacks set it again once the icon has
			// changed.
			setupTextMessage(textView, msgText);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		TextView textView = (TextView) convertView.findViewById(R.id.friend_hourAndMinute);
		ctx.getApp().setNormalFont(textView);
		if (textView != null)
			textView.setText(new Datetime(message.getString("timestamp")).format("HH:mm"));

	}

	/**
	 * Shows the play icon and opens the stored file in an external audio player on click.
	 */
	private void setupAudio(final TextView textView, final File f) {
		textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources()
				.getDrawable(R.drawable.btn_play_audio), null, null, null);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAudio(f.getAbsolutePath());
			}
		});
	}

	private void setupVideo(final TextView textView, final File f) {
		textView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources()
				.getDrawable(R.drawable.btn_play_video), null, null, null);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVideo(f.getAbsolutePath());
			}
		});
	}

	private void setupImage(final TextView textView, final File f) {
		// Decodes a downsampled thumbnail, requested at 100 by 100, so the full image is not
		// loaded into the row.
		Bitmap bm = IOUtils.decodeSampledBitmapFromFile(ctx.getResources(), f, 100, 100);
		setupMessageIcon(textView, new BitmapDrawable(ctx.getResources(), bm));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImage(f.getAbsolutePath());

			}
		});
	}

	private void setupTextMessage(TextView textView, String msgText) {
		// Padding of 15 separates any icon from the text. A call record with non-empty text is
		// translated in the same way as in setupOutgoingMessage().
		textView.setCompoundDrawablePadding(15);
		if (textView != null)
			if (isCall && !msgText.equals(""))
				textView.setText("   " + ctx.getApp().tr(msgText).replace("missing_", ""));
			else
				textView.setText(msgText);
	}

	/**
	 * Binds a friendship row: the avatar, a label with the user's own profile name filled in, and
	 * accept and block buttons while the request is pending.
	 */
	private void setupMessageFriend(View convertView) throws Exception {
		setLayout(convertView, 3);
		ctx.setMargin((ViewGroup) convertView.findViewById(R.id.friendship), 0, 5, 0, 0);

		try {
			image = (ImageView) convertView.findViewById(R.id.friendship_thumb);
			image.setImageBitmap(bitmap);
		} catch (Exception e) {
			ctx.error(e);
		}

		ctx.setFrame((ViewGroup) convertView.findViewById(R.id.friendship_mess_container), 0, 0, 500, 170);

		appLabel = (AppLabel) convertView.findViewById(R.id.friendship_message);

		JSONObject profile = ctx.getApp().getUserProfileData();
		String name = "";
		// An empty name is used when there is no profile or it has no "name" entry.
		if (profile != null && profile.has("name"))
			name = profile.getString("name");

		appLabel.setVariableValue(name);
		appLabel.setLabelKey(ctx, "mycontacts_page_add_contacts_text_4",
				AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal);

		appLabel.setup(ctx);

		Log.d("friendship", "State: " + ctx.db().getContact(userId).getInt("state"));

		((ViewGroup) convertView.findViewById(R.id.friendship_message_btn_container)).removeAllViews();

		// Buttons appear only while the contact is in state 4 and this row is still type 3. Once
		// the user answers, the rows become type 6 and the buttons stay hidden.
		if (ctx.db().getContact(userId).getInt("state") == 4 && messageType.equals("3")) {
			btn = UIUtils
					.addBtn(ctx, R.color.bg_header_blue, AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal, (ViewGroup) convertView
							.findViewById(R.id.friendship_message_btn_container),
							"mycontacts_page_add_contacts_btn_2", 35, 180, 180, 82);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// Every pending request row for this user is marked as type 6 first, so
						// the buttons disappear on the refresh() below.
						ctx.db().exec("update chat set type=6 where uid=? and type='3'",
								new Object[] { userId });
						String[] params = new String[4];
						params[0] = userId;
						params[1] = new Datetime().format("yyyy-MM-dd HH:mm:ss");
						params[2] = "friend_accepted";
						params[3] = userId;
						// Adds an outgoing row (type 1, state 3) that holds the key
						// "friend_accepted". Its rid is copied from the user's current highest
						// rid, so it sorts with the latest messages, and the timestamp breaks the
						// tie.
						ctx.db()
								.exec(
										"insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,1,3,(select max(rid) as maxrid from chat where uid = ?))",
										params);
						// Accepting sets the contact to state 2; blocking, further down, sets it
						// to state 0.
						ctx.db().exec("update contacts set state=2 where uid=?", new Object[] { userId });
						// The peer is told over XMPP before the friendship request is accepted,
						// and the stored personal status is then sent again.
						ctx.getApp().getXmppService().sendMessage(userId, "//friend accept:");
						ctx.getApp().getXmppService().acceptFriendshipRequest(userId);
						ctx.getApp().getXmppService().setStatusMessage(
								ctx.getApp().getSharedPreferences().getString("personal_status", ""));

						// Broadcasts so that the friend list and the conversation list reload
						// their data.
						ctx.sendBroadcast(new Intent(
								"com.selleto.costaintouch.FRIEND_LIST_INTENT"));

						Intent filter = new Intent();
						filter.setAction("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST");
						ctx.sendBroadcast(filter);

						refresh();

						ChatVoipFragment f = (ChatVoipFragment) ctx.getSupportFragmentManager()
								.findFragmentByTag("CHATVOIP_ACTIVITY");
						// Chat input is shown only when the fragment found under this tag is a
						// ChatFragment.
						if (f instanceof ChatFragment)
							((ChatFragment) f).showInteraction(true, true);
					} catch (Exception e) {
						ctx.error(e);
					}
				}
			});
			btn = UIUtils
					.addBtn(ctx, R.color.white, AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal, (ViewGroup) convertView
							.findViewById(R.id.friendship_message_btn_container),
							"mycontacts_page_add_contacts_btn_3", 258, 180, 180, 82);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// The block path repeats the accept path's database steps with
						// "friend_blocked", then rejects the request over XMPP and reloads.
						ctx.db().exec("update chat set type=6 where uid=? and type='3'",
								new Object[] { userId });
						String[] params = new String[4];
						params[0] = userId;
						params[1] = new Datetime().format("yyyy-MM-dd HH:mm:ss");
						params[2] = "friend_blocked";
						params[3] = userId;
						ctx.db()
								.exec(
										"insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,1,3,(select max(rid) as maxrid from chat where uid = ?))",
										params);
						ctx.db().exec("update contacts set state=0 where uid=?", new Object[] { userId });
						ctx.getApp().getXmppService().sendMessage(userId, "//friend reject:");
						ctx.getApp().getXmppService().rejectFriendshipRequest(userId);
						refresh();
					} catch (Exception e) {
						ctx.error(e);
					}
				}
			});
		}


	}

	/**
	 * Shows one of the three row layouts: 1 is outgoing, 2 is incoming and 3 is friendship. Any
	 * other value leaves visibility unchanged.
	 */
	public void setLayout(View v, int i) {
		switch (i) {
		case 1:
			v.findViewById(R.id.friendship).setVisibility(View.GONE);
			v.findViewById(R.id.me).setVisibility(View.VISIBLE);
			v.findViewById(R.id.friend).setVisibility(View.GONE);
			break;
		case 2:
			v.findViewById(R.id.friendship).setVisibility(View.GONE);
			v.findViewById(R.id.me).setVisibility(View.GONE);
			v.findViewById(R.id.friend).setVisibility(View.VISIBLE);
			break;
		case 3:
			v.findViewById(R.id.friendship).setVisibility(View.VISIBLE);
			v.findViewById(R.id.me).setVisibility(View.GONE);
			v.findViewById(R.id.friend).setVisibility(View.GONE);
			break;
		}
	}

	public void openAudio(String path) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(path);
		intent.setDataAndType(Uri.fromFile(file), "audio/*");
		ctx.startActivity(intent);
	}

	public void openVideo(String path) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(path);
		intent.setDataAndType(Uri.fromFile(file), "video/*");
		ctx.startActivity(intent);
	}

	public void openImage(String path) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(path);
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		ctx.startActivity(intent);
	}

	/**
	 * The names must match the "type" string in a "//mmsg" payload, because setupIncomingMessage()
	 * looks them up with valueOf.
	 */
	private enum MessageType {
		WithImage, WithAudio, WithVideo, TextOnly
	}

}
