-- Config of the local XMPP server (Prosody, from Debian's packages) that stubs/xmpp-server.sh
-- starts for running and testing sms on this machine. Loopback only: plain login, no TLS.
local dir = os.getenv("SMS_XMPP_DIR")
run_as_root = true
certificates = dir .. "/certs"
data_path = dir
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
modules_enabled = { "roster"; "saslauth"; "disco"; "offline" }
VirtualHost "localhost"
Component "conference.localhost" "muc"
	muc_room_locking = false
