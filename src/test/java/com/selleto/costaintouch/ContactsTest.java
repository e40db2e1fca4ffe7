/*
 * Each test opens Chat & VoIP as Ann and checks both sides of a contact operation. One side is the
 * screen, read through the ChatVoipDriver list and row helpers. The other is what a Peer's Smack
 * connection receives: chat bodies starting with "//command friend:", "//friend accept:" or
 * "//friend reject:", and presences of type subscribe, subscribed or unsubscribed. Where
 * friendship must also reach the server, serverFriends reads Ann's friends list from the board web
 * service with her auth token. AddressBook backs the contacts provider so that the import test has
 * a phone number to find.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.WebServiceStandIn;

/** Ann's contacts: imported from her address book, added from the public list or a search, requests, deletion. */
public class ContactsTest extends ChatVoipDriver {

	/** The phone's address book: one phone number. */
	public static class AddressBook extends Provider {
		/**
		 * Set by the test right after Robolectric.setupContentProvider returns the instance; until
		 * then query returns a row holding null.
		 */
		String number;

		/**
		 * Ignores the uri, projection, selection, arguments and sort order, so any query the app
		 * makes gets the same single row in the single Phone.NUMBER column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			c.addRow(new Object[] { number });
			return c;
		}
	}

	/**
	 * Looks up in the ChatVoipActivity that open() stores in c, so it works only after open().
	 */
	private ListView list(int id) {
		return (ListView) c.findViewById(id);
	}

	/**
	 * Matches on the JSON text of the Data array, so the id has to appear somewhere in the
	 * serialized list.
	 */
	private boolean serverFriends(String id) throws Exception {
		return ws("board/GetFriendsList?authToken=" + ann.getString("AuthToken")).getJSONArray("Data").toString().contains(id);
	}

	@Test
	public void importsAddressBookContactsAsFriends() throws Exception {
		Peer bob = new Peer("Bob");
		// The number is stored with a "+39 " prefix while Bob's registered PhoneNumber has none,
		// so the app must still match the two numbers to send the friend command that follows.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY).number = "+39 " + bob.user.getString("PhoneNumber");
		open(null);
		assertTrue(d.idleUntil(() -> bob.message("//command friend:") != null, 10000));
		// Adding Ann to Bob's roster sends her a subscription request, and the app answers it with
		// the "//friend accept:" message the next line waits for.
		bob.xmpp.getRoster().createEntry(annId + "@localhost", ann.getString("Nickname"), null);
		assertTrue(d.idleUntil(() -> bob.message("//friend accept:") != null, 10000));
		tab(2);
		View row = row(list(R.id.chatvoip_contact_list), bob.nick);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chatvoip_list_item_right_btn2_container).getVisibility());
		assertTrue(serverFriends(bob.id));
	}

	/** From the contact list's "+": the public list, then Bob's add button. */
	private void addFromPublicList(Peer bob) throws Exception {
		tab(2);
		c.findViewById(R.id.header_fragment_right_btn_container).performClick();
		// The public list loads asynchronously, so the test polls for Bob's row; the row is looked
		// up again afterwards because row() builds a new view with getView on each call.
		assertTrue(d.idleUntil(() -> row(list(R.id.chatvoip_add_contact_list), bob.nick) != null, 10000));
		row(list(R.id.chatvoip_add_contact_list), bob.nick).findViewById(R.id.chatvoip_list_item_right_btn1_container).performClick();
	}

	/** The public list's index jumps to the first row of each letter. */
	@Test
	public void indexJumpsToEachLettersFirstRow() throws Exception {
		// Four extra users give the public list two "B" nicknames, so the index has to point at
		// the first of them and not the second.
		for (String nick : new String[] { "Bob", "Bea", "Cid", "Dan" })
			newUser(nick);
		open(null);
		tab(2);
		c.findViewById(R.id.header_fragment_right_btn_container).performClick();
		assertTrue(d.idleUntil(() -> list(R.id.chatvoip_add_contact_list).getAdapter() != null, 10000));
		SectionIndexer index = (SectionIndexer) list(R.id.chatvoip_add_contact_list).getAdapter();
		// For each section, first restarts at 0 and moves down until a nickname, upper-cased,
		// starts with the section label; that row must be the indexer's position. For example,
		// with rows Ann, Bea, Bob, Cid, Dan, section "B" stops at 1 and section "C" at 3.
		for (int i = 0, first = 0; i < index.getSections().length; i++, first = 0) {
			while (!nick(first).toUpperCase().startsWith(index.getSections()[i].toString()))
				first++;
			assertEquals(first, index.getPositionForSection(i));
		}
	}

	private String nick(int row) throws Exception {
		return ((JSONObject) list(R.id.chatvoip_add_contact_list).getAdapter().getItem(row)).getString("Nickname");
	}

	/** In AddContactConfirmDialog, which asks about Bob, taps Add: a friend request goes to Bob. */
	private void confirm(Peer bob) throws Exception {
		// The add button starts the confirm dialog as a new activity, so confirm must follow the
		// add click directly, before anything else is started.
		d.next();
		assertTrue(AppDriver.texts(d.current.get()).contains("Add " + bob.nick + " to your contacts?"));
		click(d.current.get().getWindow().getDecorView(), "Add");
		// The request is a presence of type subscribe to Bob; only after it arrives does the app
		// show the DialogActivity confirmation.
		assertTrue(d.idleUntil(() -> bob.presence(Presence.Type.subscribe, null), 10000));
		assertEquals(DialogActivity.class, d.next().getClass());
		assertTrue(AppDriver.texts(d.current.get()).contains("Contact request sent to " + bob.nick));
	}

	@Test
	public void addsFromThePublicList() throws Exception {
		Peer bob = new Peer("Bob");
		open(null);
		addFromPublicList(bob);
		confirm(bob);
	}

	/** From the contact list's "+" and the public list's search icon, searches the nickname. */
	private ListView search(String nick) throws Exception {
		tab(2);
		c.findViewById(R.id.header_fragment_right_btn_container).performClick();
		d.idle(100);
		// The same header button is clicked twice: the first click opens the public list, and on
		// that screen the second opens the search. The idle between the two lets the first screen
		// come up.
		c.findViewById(R.id.header_fragment_right_btn_container).performClick();
		d.idle(100);
		EditText search = (EditText) c.findViewById(R.id.chatvoip_search_contact_search);
		search.setText(nick);
		// Sends the keyboard's search action, which starts the search; the list is returned at
		// once, so callers must wait for its adapter or rows.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return list(R.id.chatvoip_search_contact_list);
	}

	@Test
	public void addsFoundByNickname() throws Exception {
		Peer bob = new Peer("Bob");
		open(null);
		ListView found = search(bob.nick);
		assertTrue(d.idleUntil(() -> row(found, bob.nick) != null, 10000));
		// Exactly one result, so a search by Bob's full nickname finds no other user.
		assertEquals(1, found.getAdapter().getCount());
		row(found, bob.nick).findViewById(R.id.chatvoip_list_item_right_btn1_container).performClick();
		confirm(bob);
	}

	@Test
	public void searchWithoutResultSaysSo() throws Exception {
		open(null);
		// With the ship offline the search request fails. The finally block turns it back on even
		// if the assertion fails, so the second search and later tests run online.
		WebServiceStandIn.setShipOnline(false); // the search fails
		try {
			search("Bob");
			assertTrue(d.idleUntil(() -> "No contacts found".equals(text(c.getWindow().getDecorView(), R.id.chatvoip_search_contact_error_label)), 10000));
		} finally {
			WebServiceStandIn.setShipOnline(true);
		}
		// A search that succeeds but is empty must show the same label as the failed one, with an
		// adapter of zero rows.
		ListView found = search("nobody-by-this-name");
		assertTrue(d.idleUntil(() -> found.getAdapter() != null, 10000));
		assertEquals(0, found.getAdapter().getCount());
		assertEquals("No contacts found", text(c.getWindow().getDecorView(), R.id.chatvoip_search_contact_error_label));
	}

	/** Bob asks to be Ann's contact; Ann opens the request from her conversations. */
	private Peer requestFromBob() throws Exception {
		Peer bob = new Peer("Bob");
		open(null);
		bob.xmpp.getRoster().createEntry(annId + "@localhost", bob.nick, null);
		assertTrue(d.idleUntil(() -> row(list(R.id.chatvoip_conversation_list), bob.nick) != null, 10000));
		// The pending request appears as a conversation row whose description is built from Ann's
		// nickname.
		assertEquals("Hi " + ann.getString("Nickname") + ", I'd like to add you to my contacts", text(row(list(R.id.chatvoip_conversation_list), bob.nick), R.id.chatvoip_list_item_desc));
		row(list(R.id.chatvoip_conversation_list), bob.nick).performClick();
		d.idle(100);
		// While the request is unanswered, the chat's bottom bar stays hidden.
		assertEquals(View.GONE, c.findViewById(R.id.bottomBarContainer).getVisibility());
		return bob;
	}

	@Test
	public void acceptsARequest() throws Exception {
		Peer bob = requestFromBob();
		ListView chat = list(R.id.messagesList);
		// Row 0 of the chat is the request, and its Accept and Block buttons are found by their
		// text.
		click(chat.getAdapter().getView(0, null, chat), "Accept");
		assertTrue(d.idleUntil(() -> bob.message("//friend accept:") != null && bob.presence(Presence.Type.subscribed, null), 10000));
		assertEquals(View.VISIBLE, c.findViewById(R.id.bottomBarContainer).getVisibility());
		// The server's friends list is polled because it can lag behind the XMPP answer; an
		// exception from the request counts as not yet listed.
		assertTrue(d.idleUntil(() -> {
			try {
				return serverFriends(bob.id);
			} catch (Exception e) {
				return false;
			}
		}, 5000));
	}

	@Test
	public void refusesARequest() throws Exception {
		Peer bob = requestFromBob();
		ListView chat = list(R.id.messagesList);
		click(chat.getAdapter().getView(0, null, chat), "Block");
		// Block answers with both a reject message and an unsubscribed presence, and the bottom
		// bar stays hidden because Bob never became a friend.
		assertTrue(d.idleUntil(() -> bob.message("//friend reject:") != null && bob.presence(Presence.Type.unsubscribed, null), 10000));
		assertEquals(View.GONE, c.findViewById(R.id.bottomBarContainer).getVisibility());
	}

	@Test
	public void deletesAContact() throws Exception {
		Peer bob = new Peer("Bob");
		// open(bob) writes Bob into the local contacts as a friend before the screen opens, so his
		// row is there at once.
		open(bob);
		tab(2);
		View row = row(list(R.id.chatvoip_contact_list), bob.nick);
		// The left button shows the row's delete control, which the next line uses; deleting then
		// sends Bob a reject message and removes his row.
		row.findViewById(R.id.chatvoip_list_item_left_btn_container).performClick();
		row.findViewById(R.id.chatvoip_list_item_delete).performClick();
		assertTrue(d.idleUntil(() -> bob.message("//friend reject:") != null, 10000));
		assertNull(row(list(R.id.chatvoip_contact_list), bob.nick));
	}
}
