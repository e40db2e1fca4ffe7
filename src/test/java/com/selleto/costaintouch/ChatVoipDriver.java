package com.selleto.costaintouch;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.costa.api.SipCallSession;
import com.selleto.costaintouch.chatvoip.ChatVoipActivity;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the Chat & VoIP tests. Their users are registered on board and profiled through the web service stand-in
 * (whose CreateProfile makes the prosody account): "ann" uses the app, other users are Peers, plain Smack clients.
 */
public abstract class ChatVoipDriver extends Steps {
	protected JSONObject ann;
	protected String annId;
	/**
	 * The Chat & VoIP screen that open() reached. Null until open() or a test sets it.
	 */
	protected ChatVoipActivity c;

	@Before
	public void ann() throws Exception {
		ann = newUser("Ann");
		annId = ann.getString("Id");
	}

	/** Ann goes from AppLauncher to Chat & VoIP, with the friend (if any) in her contacts. */
	protected void open(Peer friend) throws Exception {
		Activity launcher = signIn();
		if (friend != null)
			friend(friend);
		launcher.findViewById(R.id.chatvoip_menu_content_btn1_container).performClick();
		c = (ChatVoipActivity) d.next();
		d.idle(500); // its own XMPP login replaces AppLauncher's
		// Connected, and the header's wifi warning gone. The app's own login gets up to 20 s.
		assertTrue(d.idleUntil(() -> d.app.isConnected() && c.findViewById(R.id.header_btn_wifi_container).getVisibility() == View.GONE, 20000));
	}

	/** Signs Ann into the app as an earlier run's registration leaves it and starts the app: returns AppLauncher. */
	protected Activity signIn() throws Exception {
		signedIn(d.app, ann, true);
		a = launch();
		return go(AppLauncher.class);
	}

	/** The peer is a friend (contact state 2) in the app's contact list. */
	protected void friend(Peer p) throws Exception {
		d.app.getDb().updateUserCard(p.id, 2, new JSONObject().put("nick", p.nick).put("status", ""));
	}

	/**
	 * Tabs count from 1: tab(2) clicks the header's second child.
	 */
	protected void tab(int n) throws InterruptedException {
		((ViewGroup) c.findViewById(R.id.tabbarHeader)).getChildAt(n - 1).performClick();
		d.idle(100);
	}

	/** The screen on top has finished: it goes and the one below, kept by the test, comes back. */
	protected void back(ActivityController<? extends Activity> below) {
		// The top screen goes through pause, stop and destroy before the kept one restarts and
		// resumes, in the order Android uses.
		d.current.pause().stop().destroy();
		d.current = below.restart().resume();
	}

	/** The in-call screen that the SIP service opens for a call. */
	protected Activity inCall() throws Exception {
		// Waits up to 10 s for an activity to be started, then takes it.
		assertTrue(d.idleUntil(d::started, 10000));
		return d.next();
	}

	protected static int callId(Activity call) {
		return ((SipCallSession) call.getIntent().getParcelableExtra("call_info")).getCallId();
	}

	/** Types the number on the keypad screen and taps Call. */
	protected static void dial(Activity pad, String number) {
		for (char k : number.toCharArray())
			pad.findViewById(R.id.pad_buttons_container).findViewWithTag(String.valueOf(k)).performClick();
		click(pad.getWindow().getDecorView(), "Call");
	}

	/** The row of a chat/VoIP list whose title is the given text, or null. */
	public static View row(ListView list, String title) {
		// The adapter is checked on every pass, so a list not yet filled gives null instead of
		// failing. getView with no recycled view builds a fresh row, not the one on screen.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (title.equals(text(v, R.id.chatvoip_list_item_title)))
				return v;
		}
		return null;
	}

	public static String text(View root, int id) {
		View v = root.findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** A second user as a plain Smack client: logged in, its nickname in its vCard, keeping what it receives. */
	public static class Peer {
		public final JSONObject user;
		public final String id, nick;
		public final XMPPConnection xmpp;
		/**
		 * Smack's listener thread fills this list while the test thread reads it, so every access
		 * locks it.
		 */
		public final List<Packet> got = new ArrayList<Packet>();

		public Peer(String nick) throws Exception {
			user = newUser(nick);
			id = user.getString("Id");
			this.nick = user.getString("Nickname");
			// Local server whose domain is "localhost". Addresses are "<id>@localhost", as send()
			// builds them.
			xmpp = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
			xmpp.connect();
			// Added before login, so packets that arrive right after login are kept too.
			xmpp.addPacketListener(new PacketListener() {
				public void processPacket(Packet p) {
					synchronized (got) {
						got.add(p);
					}
				}
			}, null);
			xmpp.login(id, user.getString("ChatPassword"), "peer");
			VCard v = new VCard();
			v.setNickName(this.nick);
			v.save(xmpp);
		}

		/** The first chat body received that starts with the prefix, or null. */
		public Message message(String prefix) {
			synchronized (got) {
				for (Packet p : got)
					if (p instanceof Message && ((Message) p).getBody() != null && ((Message) p).getBody().startsWith(prefix))
						return (Message) p;
			}
			return null;
		}

		/** Whether a presence of the type (or any), with the status (or any), was received. */
		public boolean presence(Presence.Type type, String status) {
			synchronized (got) {
				for (Packet p : got)
					if (p instanceof Presence && (type == null || ((Presence) p).getType() == type)
							&& (status == null || status.equals(((Presence) p).getStatus())))
						return true;
			}
			return false;
		}

		/**
		 * to is a bare user id. id becomes the packet ID.
		 */
		public void send(String to, String body, String id) {
			Message m = new Message(to + "@localhost", Message.Type.chat);
			m.setPacketID(id);
			m.setBody(body);
			xmpp.sendPacket(m);
		}
	}
}
