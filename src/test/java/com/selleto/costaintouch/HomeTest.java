/*
 * Starts HomeUiActivity directly after sign-in, with AppLauncher finished, then waits for the
 * app's XMPP connection before each test drives the home screen. The tests cover the conversations
 * stage, a contact's Chat button, delete mode in the personal contacts, Search with no contacts,
 * and the keypad. The chat, add-contact and call screens they open are taken with d.next() and
 * checked through ChatVoipDriver's helpers.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selleto.costaintouch.chatvoip.ChatVoipActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The home screen (HomeUiActivity, as its message notification opens it) on its own. */
public class HomeTest extends ChatVoipDriver {

	/**
	 * The friend, if given, is written into the contacts before the home screen starts, so it
	 * appears in its first list.
	 */
	private Activity home(Peer friend) throws Exception {
		Activity launcher = signIn();
		if (friend != null)
			friend(friend);
		launcher.finish();
		Activity home = d.start(new Intent(d.app, HomeUiActivity.class));
		d.idle(500);
		assertTrue(d.idleUntil(d.app::isConnected, 20000));
		return home;
	}

	@Test
	public void showsItsConversationsStage() throws Exception {
		Peer bob = new Peer("Bob");
		Activity home = home(bob);
		// Bob's message arrives before the stage is opened, so the stage row must show an unread
		// count of "1" and the message as its description.
		bob.send(annId, "Hi from Bob", "h1");
		home.findViewById(R.id.tab_2_home_container).performClick();
		d.idle(600);
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_2_stage_container).getVisibility());
		ListView stage = (ListView) home.findViewById(R.id.home_2_stage);
		assertTrue(d.idleUntil(() -> row(stage, bob.nick) != null && "1".equals(text(row(stage, bob.nick), R.id.chatvoip_list_item_warning)), 10000));
		assertEquals("Hi from Bob", text(row(stage, bob.nick), R.id.chatvoip_list_item_desc));
	}

	@Test
	public void aContactsChatButtonOpensTheChat() throws Exception {
		Peer bob = new Peer("Bob");
		ListView contacts = (ListView) home(bob).findViewById(R.id.home_personal_contacts);
		// Clicks Chat on every row named Bob; the chat screen that follows shows his nickname in
		// its header and a visible bottom bar, because he is a friend.
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			View row = contacts.getAdapter().getView(i, null, contacts);
			if (bob.nick.equals(text(row, R.id.conversation_contact_name)))
				click(row, "Chat");
		}
		c = (ChatVoipActivity) d.next();
		d.idle(200);
		assertEquals(bob.nick, text(c.getWindow().getDecorView(), R.id.header_fragment_title));
		assertEquals(View.VISIBLE, c.findViewById(R.id.bottomBarContainer).getVisibility());
	}

	/** In delete mode, Ben and Cy are marked and Ben deleted: Cy, one row up now, alone keeps its Delete button. */
	@Test
	public void deletingAContactKeepsTheOtherMarks() throws Exception {
		Activity home = home(null);
		// Contacts written after the screen was built appear only after refreshPersonalContacts.
		for (String nick : new String[] { "Ada", "Ben", "Cy", "Dee" })
			d.app.getDb().updateUserCard("1" + nick, 2, new JSONObject().put("nick", nick).put("status", ""));
		((HomeUiActivity) home).refreshPersonalContacts();
		ListView contacts = (ListView) home.findViewById(R.id.home_personal_contacts);
		// The header button turns on delete mode, and the test waits until the first row shows its
		// minus button.
		home.findViewById(R.id.header_btn1).performClick();
		assertTrue(d.idleUntil(() -> contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.conversation_btn_minus).getVisibility() == View.VISIBLE, 5000));
		// If the rows are Ada, Ben, Cy, Dee, this marks Ben (row 1) and Cy (row 2) and then
		// deletes Ben from row 1. Cy moves up to row 1 and must alone keep a visible Delete button
		// among the 3 rows left.
		contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.conversation_btn_minus).performClick();
		contacts.getAdapter().getView(2, null, contacts).findViewById(R.id.conversation_btn_minus).performClick();
		contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.app_btn).performClick();
		assertEquals(3, contacts.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View row = contacts.getAdapter().getView(i, null, contacts);
			// Each row's name is the assertion message, so a failure says which row kept or lost
			// its mark.
			assertEquals(text(row, R.id.conversation_contact_name), "Cy".equals(text(row, R.id.conversation_contact_name)) ? View.VISIBLE : View.GONE, row.findViewById(R.id.app_btn).getVisibility());
		}
	}

	@Test
	public void withoutContactsItsSearchOpensAddContacts() throws Exception {
		// Bob exists but is not Ann's contact, so the empty home screen's Search must open the
		// add-contact list with him in it.
		Peer bob = new Peer("Bob");
		click(home(null).getWindow().getDecorView(), "Search");
		assertTrue(d.idleUntil(d::started, 5000));
		c = (ChatVoipActivity) d.next();
		assertTrue(d.idleUntil(() -> row((ListView) c.findViewById(R.id.chatvoip_add_contact_list), bob.nick) != null, 10000));
	}

	@Test
	public void itsKeypadDials() throws Exception {
		Activity home = home(null);
		((ViewGroup) home.findViewById(R.id.toolbar_1_container)).getChildAt(2).findViewById(R.id.home_btn).performClick();
		dial(d.next(), "200");
		assertTrue(AppDriver.texts(inCall()).contains("Guest Service"));
	}
}
