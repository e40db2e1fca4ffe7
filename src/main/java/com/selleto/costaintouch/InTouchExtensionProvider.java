package com.selleto.costaintouch;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads &lt;intouch xmlns='http://keytech.it/intouch' AgeMs='…' CurrentDate='…' SentDate='…'/&gt;
 * into an InTouchExtension; a missing AgeMs leaves the age 0.
 */
public class InTouchExtensionProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		InTouchExtension extension = new InTouchExtension();
		// The attributes are read while the parser is still on the start tag, before next() moves
		// it.
		String ageMs = parser.getAttributeValue(null, "AgeMs");
		if (ageMs != null) {
			// A non-numeric AgeMs throws NumberFormatException out of the provider.
			extension.setAgeMs(Long.parseLong(ageMs));
		}
		extension.setCurrentDate(parser.getAttributeValue(null, "CurrentDate"));
		extension.setSentDate(parser.getAttributeValue(null, "SentDate"));
		// Leave the parser on the element's end tag, as Smack expects
		while (parser.next() != XmlPullParser.END_TAG || !InTouchExtension.ELEMENTNAME.equals(parser.getName())) {
		}
		return extension;
	}
}
