/*
 * Confirmation screen for sending a friend request to one user, whose Username, Nickname and
 * Status come from the launching intent's extras. onCreate lays out two labels, the user's photo
 * and two buttons at fixed sizes. The first button sends the request and the second only closes
 * the screen. The request goes out only when the XMPP service exists and is both initialized and
 * connected. Otherwise, or on any exception, showError opens an error dialog instead, and both
 * outcomes finish this activity.
 */
package com.selleto.costaintouch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;

public class AddContactConfirmDialog extends CostaActivity{

	private String userId=null;
	private String nick=null;
	private String status=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact_confirm_dialog);
		// Each extra is copied only when present, so a missing one leaves its field null; userId
		// is later used for the photo and the request.
		if(getIntent().getExtras().getString("Username")!=null)
			userId = getIntent().getExtras().getString("Username");
		if(getIntent().getExtras().getString("Nickname")!=null)
			nick = getIntent().getExtras().getString("Nickname");
		if(getIntent().getExtras().getString("Status")!=null)
			status = getIntent().getExtras().getString("Status");
		ViewGroup stage = (ViewGroup) findViewById(R.id.root);
		setSize(stage, 500, 725);

		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.add_contact_dialog_label_1_container);
		setFrame(viewGroup, 20, 20, 460, 90);
		AppLabel label = (AppLabel) findViewById(R.id.add_contact_dialog_label_1);
		label.setLabelKey(this, "add_contacts_confirm_label_1", AppLabel.AppLabelStyle.AppLabelChatVoipBlackBold);
		label.setup(this);


		ViewGroup viewGroup1 = (ViewGroup) findViewById(R.id.add_contact_dialog_label_2_container);
		setFrame(viewGroup1, 20, 100, 460, 160);
		AppLabel label1 = (AppLabel) findViewById(R.id.add_contact_dialog_label_2);
		label1.setLabelKey(this, "add_contacts_confirm_label_2", AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal);
		// replaceVariable runs before setup, and only when a nickname was given.
		if(label1!=null&&nick!=null)
			label1.replaceVariable(nick);
		label1.setup(this);
		label1.setGravity(Gravity.CENTER);

		ViewGroup viewGroupIc = (ViewGroup) findViewById(R.id.add_contact_dialog_image_container);
		setFrame(viewGroupIc, 150, 280, 200, 200);
		ImageView iv = (ImageView) stage.findViewById(R.id.add_contact_dialog_image);
		iv.setImageBitmap(getApp().getUserPhoto(userId));

		ViewGroup viewGroupIimg = (ViewGroup) findViewById(R.id.add_contact_dialog_image_mask_container);
		setFrame(viewGroupIimg, 125, 255, 250, 250);

		ViewGroup viewGroupB1 = (ViewGroup) findViewById(R.id.add_contact_dialog_button_1_container);
		setFrame(viewGroupB1, 120, 525, 260, 82);
		AppLabel btn1 = (AppLabel) findViewById(R.id.add_contact_dialog_button_1);
		btn1.setLabelKey(this, "add_contacts_confirm_btn_1", AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
		btn1.setup(this);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (getApp().getXmppService() != null) {
						if (getApp().getXmppService().isInitialized()
								&& getApp().getXmppService().isConnected()) {
							// Passes state 3, one of the values AddContactAdapter excludes when it
							// reads a contact's local state. A null status is stored as an empty
							// string.
							getApp().getDb().updateUserCard(userId, 3,
									new JSONObject().put("nick", nick).put("status", status == null ? "" : status));
							getApp().requestVCardFromServer(AddContactConfirmDialog.this, userId);
							getApp().getXmppService().requestFriendship(userId, false);

							// The success dialog gets the nickname as its variabile extra, and
							// finish() then closes this screen behind it.
							Intent intent = new Intent(AddContactConfirmDialog.this, DialogActivity.class);
							intent.putExtra("activityContext", DialogActivity.DialogType.DialogMessageContextFriendRequest).putExtra("variabile", nick);
							AddContactConfirmDialog.this.startActivity(intent);

							AddContactConfirmDialog.this.finish();
						} else {
							showError();
						}
					} else {
						showError();
					}
				} catch (Exception e) {
					// A failure at any step, even one after the database update, ends in the error
					// dialog.
					error(e);
					showError();
				}
			}
		});
		//btn2
		ViewGroup viewGroupB2 = (ViewGroup) findViewById(R.id.add_contact_dialog_button_2_container);
		setFrame(viewGroupB2, 120, 625, 260, 82);
		AppLabel btn2 = (AppLabel) findViewById(R.id.add_contact_dialog_button_2);
		btn2.setLabelKey(this, "add_contacts_confirm_btn_2", AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal);
		btn2.setup(this);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddContactConfirmDialog.this.finish();
			}
		});

	}

	/**
	 * Used by both failure branches and by the exception handler. It starts the error dialog and
	 * then finishes this screen.
	 */
	protected void showError() {
		Intent intent = new Intent(AddContactConfirmDialog.this, DialogActivity.class);
		intent.putExtra("activityContext", DialogActivity.DialogType.DialogMessageContextFriendRequestError);
		startActivity(intent);
		finish();
	}


}
