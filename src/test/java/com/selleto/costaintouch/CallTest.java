/*
 * Tests calls placed from a contact row, from a service contact and from the keypad, and incoming
 * calls that are answered, muted or declined, with the SIP service's static hooks playing the far
 * end. Each test then checks the conversation-list row the call leaves behind. Helpers such as
 * open, tab, row and inCall come from the parent class.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.normetix.costa.service.SipService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.WebServiceStandIn;

/** Calls from and to Ann through the SIP stand-in, and their history in her conversations. */
public class CallTest extends ChatVoipDriver {

	/** The conversation row of the title, once its last message is the text. */
	private View history(String title, String text) throws Exception {
		ListView list = (ListView) c.findViewById(R.id.chatvoip_conversation_list);
		// The row may appear or change only after background work, so both its presence and its
		// text are polled. The text is a regex: for example, two digit pairs joined by a colon
		// after a completed call.
		assertTrue(d.idleUntil(() -> row(list, title) != null && text(row(list, title), R.id.chatvoip_list_item_desc).matches(text), 10000));
		return row(list, title);
	}

	/** From the list of the tab, taps the call button of the row. */
	private Activity callFrom(int tab, String title) throws Exception {
		tab(tab);
		// The first right-hand button of a row places the call; ChatTest uses the second button to
		// open a chat.
		row((ListView) c.findViewById(R.id.chatvoip_contact_list), title).findViewById(R.id.chatvoip_list_item_right_btn1_container).performClick();
		return inCall();
	}

	@Test
	public void callsAContactUntilHangingUp() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		// Kept so the test can come back to the chat screen after the call activity finishes.
		ActivityController<? extends Activity> chat = d.current;
		Activity call = callFrom(2, bob.nick);
		assertTrue(AppDriver.texts(call).contains(bob.nick));
		assertTrue(AppDriver.texts(call).contains("Connecting..."));
		SipService.remoteAnswer(callId(call));
		assertTrue(d.idleUntil(() -> text(call.getWindow().getDecorView(), R.id.call_status).startsWith("In call"), 5000));
		click(call.getWindow().getDecorView(), "End");
		d.idle(100);
		assertTrue(call.isFinishing());
		back(chat);
		tab(1);
		history(bob.nick, "\\d\\d:\\d\\d");
	}

	@Test
	public void callsAServiceContact() throws Exception {
		open(null);
		ActivityController<? extends Activity> chat = d.current;
		Activity call = callFrom(4, "Reception");
		assertTrue(AppDriver.texts(call).contains("Reception"));
		// A 486 (SIP busy) hangup from the far end must show as "Contact busy" in the history.
		SipService.remoteHangup(callId(call), 486);
		d.idle(100);
		back(chat);
		tab(1);
		history("Reception", "Contact busy");
	}

	@Test
	public void dialsFromTheKeypad() throws Exception {
		open(null);
		tab(3);
		dial(d.next(), "1234");
		Activity call = inCall();
		assertTrue(AppDriver.texts(call).contains("1234"));
		// The keypad number becomes a SIP URI with an ext prefix at the local server address.
		assertEquals("<sip:ext1234@127.0.0.1>", d.app.getSipService().getCalls()[0].getRemoteContact());
	}

	@Test
	public void answersAnIncomingCallAndMutes() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		SipService.incomingCall(bob.id);
		Activity call = inCall();
		assertTrue(AppDriver.texts(call).contains(bob.nick));
		click(call.getWindow().getDecorView(), "Answer");
		assertTrue(d.idleUntil(() -> text(call.getWindow().getDecorView(), R.id.call_status).startsWith("In call"), 5000));
		click(call.getWindow().getDecorView(), "Mute");
		assertTrue(((AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
		// The mute icon sits two parents up from the labelled text, beside it in the same pad
		// button.
		ImageView icon = (ImageView) ((View) find(call.getWindow().getDecorView(), "Mute").getParent().getParent()).findViewById(R.id.app_pad_btn_icon);
		assertEquals(R.drawable.dial_mute_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
		SipService.remoteHangup(callId(call), 200);
		View row = history(bob.nick, "\\d\\d:\\d\\d");
		// An answered call leaves no unread warning on the row.
		assertEquals(View.GONE, row.findViewById(R.id.chatvoip_list_item_warning_container).getVisibility());
	}

	@Test
	public void refusesAnIncomingCall() throws Exception {
		Peer bob = new Peer("Bob");
		open(bob);
		SipService.incomingCall(bob.id);
		click(inCall().getWindow().getDecorView(), "Decline");
		history(bob.nick, "Call refused");
	}

	@Test
	public void showsMissedCallsFromTheServer() throws Exception {
		Peer bob = new Peer("Bob");
		WebServiceStandIn.addMissedCall(annId, bob.id);
		open(bob);
		// The missed call added on the server side shows as one unread on the row.
		assertEquals("1", text(history(bob.nick, "Missed call"), R.id.chatvoip_list_item_warning));
	}
}
