/*
 * Tests the chat half of the chat screen against a live XMPP server on the local machine, with
 * Peer objects playing the other users. It covers login and online status, sending and receiving
 * with delivery acks, reconnecting, presence and status, paging and row binding of the message
 * list, unread counts, blocked senders, message dating, vCards and photos, and service contacts
 * with their push notices. Acks travel as chat bodies: the receiver of message ID sends "//ack
 * remote:ID", and the original sender answers with "//ack sender:ID". Most steps poll with
 * idleUntil because replies arrive on other threads.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selleto.gtap.utils.Datetime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.TimeZone;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;
import org.junit.Test;

import standin.WebServiceStandIn;

/** Chat & VoIP's chat between an app user and a Smack peer on prosody, as the user goes from AppLauncher. */
public class ChatTest extends ChatVoipDriver {
	/** Bob's chat, opened from the contact list. */
	private ListView chatWith(Peer bob) throws Exception {
		// Tab 2 holds the contact list; the second right-hand button of a row opens the chat.
		tab(2);
		row((ListView) c.findViewById(R.id.chatvoip_contact_list), bob.nick).findViewById(R.id.chatvoip_list_item_right_btn2_container).performClick();
		d.idle(200);
		return (ListView) c.findViewById(R.id.messagesList);
	}

	/** The delivery icon of the last message. */
	private static int state(ListView list) {
		return shadowOf(((ImageView) last(list).findViewById(R.id.me_message_state)).getDrawable()).getCreatedFromResId();
	}

	private static View last(ListView list) {
		// Builds the last row fresh from the adapter rather than reading a laid-out child, so it
		// works whatever is on screen.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** How many chat messages with this body the peer received. */
	private static int count(Peer p, String body) {
		int n = 0;
		// Locks the peer's received list, which other code here also locks before clearing it.
		synchronized (p.got) {
			for (Packet m : p.got)
				n += m instanceof Message && body.equals(((Message) m).getBody()) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Any exception on the way to the service counts as not connected.
	 */
	private boolean xmppConnected() {
		try {
			return d.app.getXmppService().isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void logsInWithStoredIdAndShowsOnline() throws Exception {
		// Captures stdout during login to check that raw XMPP stanzas are not printed. Stdout is
		// restored in finally even if open fails.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			open(null);
		} finally {
			System.setOut(out);
		}
		assertFalse("the XMPP traffic is not logged", log.toString().contains("<auth "));
		assertEquals(View.GONE, c.findViewById(R.id.header_btn_wifi_container).getVisibility());
		assertEquals("Online", text(c.getWindow().getDecorView(), R.id.chatvoip_menu_wifi_text));
		assertTrue(d.app.getXmppService().isConnected());
	}

	@Test
	public void sendsAndReceivesWithAcks() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		ListView list = chatWith(bob);
		((EditText) c.findViewById(R.id.chatMessage)).setText("Hello Bob");
		c.findViewById(R.id.chatSendContainer).performClick();
		assertTrue(d.idleUntil(() -> bob.message("Hello Bob") != null, 10000));
		// Icon 2 comes with the server's ack alone. Icon 3 below needs the peer's remote ack,
		// after which the app answers with a sender ack.
		assertTrue(d.idleUntil(() -> state(list) == R.drawable.chatvoip_message_state_2, 5000)); // the server's ack
		String id = bob.message("Hello Bob").getPacketID();
		bob.send(annId, "//ack remote:" + id, null);
		assertTrue(d.idleUntil(() -> state(list) == R.drawable.chatvoip_message_state_3, 10000));
		assertTrue(d.idleUntil(() -> bob.message("//ack sender:" + id) != null, 5000));

		bob.send(annId, "Hi Ann", "bob-1");
		assertTrue(d.idleUntil(() -> "Hi Ann".equals(text(last(list), R.id.friend_message)), 10000));
		assertTrue(d.idleUntil(() -> bob.message("//ack remote:bob-1") != null, 5000));

		// The app must not ack the peer's sender ack: no remote ack for bob-2 may appear, while
		// bob-3 still gets its ack.
		bob.send(annId, "//ack sender:bob-1", "bob-2"); // Bob got Ann's receipt
		bob.send(annId, "Bye", "bob-3");
		assertTrue(d.idleUntil(() -> "Bye".equals(text(last(list), R.id.friend_message)) && bob.message("//ack remote:bob-3") != null, 10000));
		assertNull(bob.message("//ack remote:bob-2"));
		// The ack message is not shown as a row: the row before "Bye" is still "Hi Ann".
		assertEquals("Hi Ann", text(list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list), R.id.friend_message));
	}

	@Test
	public void logsInAgainAfterLosingTheConnectionAndHandlesEachMessageOnce() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		// A separate client on the local server at port 5222, logging in with the user's own
		// account.
		XMPPConnection other = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
		other.connect();
		other.login(annId, ann.getString("ChatPassword"), "android-resource"); // the server drops the app's session
		other.disconnect();
		assertTrue(d.idleUntil(() -> !xmppConnected(), 10000));
		// The broadcast asks the app to rebuild its XMPP stack; the wait is longer because it logs
		// in from scratch.
		d.app.sendBroadcast(new Intent(SipXmppActivity.RESTART_XMPP_STACK));
		assertTrue(d.idleUntil(this::xmppConnected, 20000));
		bob.send(annId, "Hi again", "bob-9");
		bob.send(annId, "Bye", "bob-10");
		assertTrue(d.idleUntil(() -> bob.message("//ack remote:bob-10") != null, 10000));
		// Extra idle time lets any duplicate handling of the two messages show up before counting.
		d.idle(500);
		assertEquals(1, count(bob, "//ack remote:bob-9"));
		assertEquals(1, count(bob, "//ack remote:bob-10"));
	}

	@Test
	public void disconnectClosesTheConnection() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		d.app.getXmppService().requestFriendship(bob.id, false);
		bob.xmpp.getRoster().createEntry(annId + "@localhost", ann.getString("Nickname"), null);
		assertTrue(d.idleUntil(() -> bob.presence(Presence.Type.available, null), 10000));
		d.idle(500);
		// Earlier packets are cleared so the check below sees only the unavailable presence sent
		// on disconnect.
		synchronized (bob.got) {
			bob.got.clear();
		}
		d.app.getXmppService().disconnect();
		assertTrue(d.idleUntil(() -> bob.presence(Presence.Type.unavailable, null), 10000));
	}

	@Test
	public void pagesHistory() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		// Inserts 101 rows, m0 to m100. The list first shows the newest 100, and Load more brings
		// in m0.
		for (int i = 0; i <= 100; i++)
			d.app.getDb().exec("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,2,1,0)",
					new Object[] { bob.id, "2024-05-01 10:00:00", "m" + i });
		ListView list = chatWith(bob);
		assertEquals(100, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, first.findViewById(R.id.chat_load_more_messages).getVisibility());
		click(first, "Load more");
		assertEquals(101, list.getAdapter().getCount());
		assertEquals("m0", text(list.getAdapter().getView(0, null, list), R.id.friend_message));
	}

	/** A recycled row shows its own message only; a media message of a type this app lacks still has a row. */
	@Test
	public void bindsEachMessageAfresh() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		File audio = c.getMessageFile("a.3gp");
		audio.getParentFile().mkdirs();
		audio.createNewFile();
		for (String m : new String[] { "//mmsg {type:WithAudio,text:'',url:'a.3gp',length:0}", "Hi", "//mmsg {type:WithFile,text:'',url:'b',length:0}" })
			d.app.getDb().exec("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,2,1,0)", new Object[] { bob.id, "2024-05-01 10:00:00", m });
		ListView list = chatWith(bob);
		View row = list.getAdapter().getView(0, null, list);
		// Row 0 is the audio message, which has a click listener. Rebinding the same view to the
		// text row must remove the listener, and rebinding it back must clear the text.
		assertTrue(row.findViewById(R.id.friend_message).hasOnClickListeners());
		list.getAdapter().getView(1, row, list);
		assertFalse(row.findViewById(R.id.friend_message).hasOnClickListeners());
		list.getAdapter().getView(0, row, list);
		assertEquals("", text(row, R.id.friend_message));
		assertNotNull(list.getAdapter().getView(2, null, list));
	}

	@Test
	public void listsConversationsWithUnreadCounts() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		bob.send(annId, "one", "u1");
		bob.send(annId, "two", "u2");
		ListView list = (ListView) c.findViewById(R.id.chatvoip_conversation_list);
		// Two messages from the peer show as an unread count of 2, with the latest body on the
		// row. Opening the chat and going back to tab 1 clears the count.
		assertTrue(d.idleUntil(() -> row(list, bob.nick) != null && "2".equals(text(row(list, bob.nick), R.id.chatvoip_list_item_warning)), 10000));
		assertEquals("two", text(row(list, bob.nick), R.id.chatvoip_list_item_desc));
		row(list, bob.nick).performClick();
		d.idle(200);
		assertEquals("two", text(last((ListView) c.findViewById(R.id.messagesList)), R.id.friend_message));
		tab(1);
		d.idle(200);
		ListView after = (ListView) c.findViewById(R.id.chatvoip_conversation_list);
		assertEquals(View.GONE, row(after, bob.nick).findViewById(R.id.chatvoip_list_item_warning_container).getVisibility());
	}

	@Test
	public void ignoresAndCannotWriteToNonFriends() throws Exception {
		Peer bob = new Peer("Bob"), eve = new Peer("Eve");
		open(bob);
		// Gives the second peer a card and a 'friend_blocked' chat entry, so its messages must be
		// dropped: no ack, no stored row, and no input bar in its chat.
		d.app.getDb().updateUserCard(eve.id, 0, new JSONObject().put("nick", eve.nick).put("status", ""));
		d.app.getDb().exec("insert into chat (uid,timestamp,message,type,state,rid) values (?,datetime('now'),'friend_blocked',1,3,0)", new Object[] { eve.id });
		eve.send(annId, "spam", "e1");
		bob.send(annId, "hello", "b1");
		ListView list = (ListView) c.findViewById(R.id.chatvoip_conversation_list);
		// Waiting for the friend's row, sent after the blocked message, gives that message time to
		// be processed before the checks.
		assertTrue(d.idleUntil(() -> row(list, bob.nick) != null, 10000));
		assertNull(eve.message("//ack remote:e1"));
		assertEquals(0, d.app.getDb().query("select * from chat where uid = ? and message = 'spam'", new String[] { eve.id }).length());
		row(list, eve.nick).performClick();
		d.idle(200);
		assertEquals(View.GONE, c.findViewById(R.id.bottomBarContainer).getVisibility());
	}

	@Test
	public void sendsStatusAndGetsPresence() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		d.app.getXmppService().requestFriendship(bob.id, false);
		bob.xmpp.getRoster().createEntry(annId + "@localhost", ann.getString("Nickname"), null);
		tab(2);
		// Opens the chat-and-VoIP profile editor directly; saving the status must reach the peer
		// as its presence status.
		d.start(new Intent(c, EditProfileActivity.class).putExtra("type", ProfileItem.ProfileItemType.ProfileItemTypeChatEVoip));
		((EditText) d.current.get().findViewById(R.id.statusText)).setText("At the pool");
		d.current.get().findViewById(R.id.btn_save_text_container).performClick();
		assertTrue(d.idleUntil(() -> bob.presence(null, "At the pool"), 10000));

		Presence p = new Presence(Presence.Type.available);
		p.setStatus("At dinner");
		bob.xmpp.sendPacket(p);
		assertTrue(d.idleUntil(() -> "At dinner".equals(text(row((ListView) c.findViewById(R.id.chatvoip_contact_list), bob.nick), R.id.chatvoip_list_item_desc)), 10000));
	}

	@Test
	public void datesAMessageByItsInTouchAge() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		Message m = new Message(annId + "@localhost", Message.Type.chat);
		m.setBody("sent while you were away");
		InTouchExtension age = new InTouchExtension();
		// An age of two days, so the day separator must show the date two days back rather than
		// the arrival day.
		age.setAgeMs(2 * 24 * 3600 * 1000L);
		m.addExtension(age);
		bob.xmpp.sendPacket(m);
		ListView list = (ListView) c.findViewById(R.id.chatvoip_conversation_list);
		assertTrue(d.idleUntil(() -> row(list, bob.nick) != null, 10000));
		row(list, bob.nick).performClick();
		d.idle(200);
		ListView chat = (ListView) c.findViewById(R.id.messagesList);
		assertEquals(new Datetime(System.currentTimeMillis() - age.getAgeMs()).format("EEEE, dd MMMM"),
				text(chat.getAdapter().getView(0, null, chat), R.id.chat_day_separator));

		TimeZone zone = TimeZone.getDefault();
		// The Z suffix marks UTC, so the parsed instant must not move with the default zone set
		// here. The old zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		try {
			assertEquals(1706702400000L, InTouchExtension.ParseInTouchTimestamp("2024-01-31T12:00:00Z").getTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void exchangesVCardsAndPhotos() throws Exception {
		byte[] me = { 1, 2, 3, 4 }, bobs = { 5, 6, 7 };
		Files.write(new File(d.app.getFilesDir(), "me.jpg").toPath(), me);
		open(null);
		Peer bob = new Peer("Bob");
		VCard annCard = new VCard();
		// Polls the server for the user's vCard, which the app publishes with me.jpg as its avatar
		// after login.
		assertTrue(d.idleUntil(() -> {
			try {
				annCard.load(bob.xmpp, annId + "@localhost");
				return annCard.getAvatar() != null;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertEquals(ann.getString("Nickname"), annCard.getNickName());
		assertArrayEquals(me, annCard.getAvatar());

		VCard bobCard = new VCard();
		bobCard.setNickName(bob.nick);
		bobCard.setAvatar(bobs);
		// Saving the peer's card and adding the user to the peer's roster must lead the app to
		// store the photo as ID.jpg and the nick as the contact name.
		bobCard.save(bob.xmpp);
		bob.xmpp.getRoster().createEntry(annId + "@localhost", ann.getString("Nickname"), null);
		File photo = new File(d.app.getFilesDir(), bob.id + ".jpg");
		assertTrue(d.idleUntil(photo::exists, 10000));
		assertArrayEquals(bobs, Files.readAllBytes(photo.toPath()));
		assertEquals(bob.nick, d.app.getDb().getContact(bob.id).getString("name"));
	}

	@Test
	public void listsServiceContactsAndTheirPushMessages() throws Exception {
		open(null);
		tab(4);
		d.idle(200);
		// Tab 4 lists service contacts in the same list view that the contacts tab uses.
		ListView services = (ListView) c.findViewById(R.id.chatvoip_contact_list);
		assertNotNull(row(services, "Reception"));
		assertNotNull(row(services, "Guest Service"));

		WebServiceStandIn.addNotification(annId, "100", "Dinner at 8");
		d.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		tab(1);
		ListView list = (ListView) c.findViewById(R.id.chatvoip_conversation_list);
		assertTrue(d.idleUntil(() -> row(list, "Reception") != null, 10000));
		assertEquals("Dinner at 8", text(row(list, "Reception"), R.id.chatvoip_list_item_desc));
		assertEquals("1", text(row(list, "Reception"), R.id.chatvoip_list_item_warning));
		assertTrue(d.idleUntil(() -> {
			try {
				return ws("board/GetPendingNotifications?authToken=" + ann.getString("AuthToken")).getJSONArray("Data").length() == 0;
			} catch (Exception e) {
				return false;
			}
		}, 5000));
	}
}
