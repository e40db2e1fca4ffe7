/*
 * Models one push message, built either from a JSON object or from a raw string, and renders it
 * back as a string. The JSON constructor reads five string fields and marks the message multimedia
 * unless its type equals "TextOnly", ignoring case. The string constructor treats input starting
 * with "//mmsg" as multimedia and splits it with a regex. Any other input becomes plain text, with
 * every other field left null. toString returns that text, or for multimedia "//mmsg " followed by
 * a JSON object of type, url, length and text.
 */
package com.selleto.costaintouch;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PushMessage {

    private String id;
    private String type;
    private String text;
    private String url;
    private String length;
    private boolean multimedia;

    public PushMessage(JSONObject pushObject) throws Exception {
        // getString throws when a key is missing, so a push lacking any of these five keys fails
        // construction with that exception.
        this.id = pushObject.getString("Id");
        this.type = pushObject.getString("MessageTypeString");
        this.url = pushObject.getString("PayloadUrl");
        this.length = pushObject.getString("PayloadLength");
        this.text = pushObject.getString("TextMessage");

        if (this.type.equalsIgnoreCase("TextOnly"))
            this.setMultimedia(false);
        else
            this.setMultimedia(true);
    }

    public PushMessage(String pushString) throws Exception {
        if ( pushString.startsWith("//mmsg") ) {
            this.setMultimedia(true);
            // The groups are separated by spaces, and group 2 is captured but never read. The
            // greedy group 3 absorbs spaces up to the second-to-last one. Example: "//mmsg Image 7
            // Hi all u 1024" gives type "Image", text "Hi all", url "u" and length "1024".
            String pattern = "//mmsg (.*?) (.*?) (.*) (.*?) (.*)";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(pushString);
            if (m.find()) {
                this.type = m.group(1);
                this.text = m.group(3);
                this.url = m.group(4);
                this.length = m.group(5);
                // Decoding runs after the split, so spaces encoded as "+" or "%20" inside the text
                // cannot shift the groups.
                this.text = URLDecoder.decode(this.text, "UTF-8");
                this.url = URLDecoder.decode(this.url, "UTF-8");
            }
            else
                throw new Exception("Error parsing push!");
        }
        else {
            this.setMultimedia(false);
            this.text = pushString;
        }
    }

    public String toString() {

        if ( !this.multimedia )
            return this.getText();
        else {
            JSONObject toStoreJson = new JSONObject();
            String toStore = null;
            try {
                toStoreJson.put("type",this.getType());
                toStoreJson.put("url",this.getUrl());
                toStoreJson.put("length",this.getLength());
                toStoreJson.put("text",this.getText());
                toStore = "//mmsg " + toStoreJson.toString();
            }
            catch (Exception ex) {
                // Any failure while building the JSON yields this fixed text instead of an
                // exception.
                return "Multimedia push error";
            }

            return toStore;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isMultimedia() {
        return multimedia;
    }

    public void setMultimedia(boolean multimedia) {
        this.multimedia = multimedia;
    }
}
