-- The XMPP server of the chat, on this machine: prosody --config prosody/prosody.cfg.lua -F
-- Its data goes to $PROSODY_DIR (default /tmp/costaintouch-prosody).
local dir = os.getenv("PROSODY_DIR") or "/tmp/costaintouch-prosody"
os.execute("mkdir -p " .. dir .. "/data")
run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = {}
http_ports = {}
https_ports = {}
modules_enabled = { "roster"; "saslauth"; "disco"; "private"; "vcard_legacy"; "register"; "ping"; "presence"; "message"; "iq"; "intouch_ack" }
-- mod_intouch_ack.lua, beside this file: the server acks of the app's chat (prosody then moves to its data dir)
plugin_paths = { CFG_CONFIGDIR:match("^/") and CFG_CONFIGDIR or require("lfs").currentdir() .. "/" .. CFG_CONFIGDIR }
modules_disabled = { "s2s"; "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
VirtualHost "localhost"
