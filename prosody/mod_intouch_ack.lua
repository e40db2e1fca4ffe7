-- What the app's chat server does besides XMPP: it acks each chat message to its sender with
-- "//ack server:<message id>", which the app shows as delivered to the server.
local st = require "util.stanza";

module:hook("pre-message/bare", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type == "chat" and stanza.attr.id and stanza:get_child_text("body") then
		origin.send(st.message({ to = origin.full_jid, from = module.host, type = "chat" }):text_tag("body", "//ack server:" .. stanza.attr.id));
	end
end);
