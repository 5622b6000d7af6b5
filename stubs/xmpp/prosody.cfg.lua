-- XMPP server stand-in setup: Debian's prosody on 127.0.0.1:5222 for the messaging jobs.
-- Smack 3.1 logs in with a plain password and no TLS, which loopback allows here.
-- Every account in groups.txt sees the others in its roster (subscription both), so the
-- programs' account lists the recorders with their presence. start.sh makes the accounts.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "groups"; "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
groups_file = "groups.txt"
data_path = "/tmp/pq-xmpp"
pidfile = "/tmp/pq-xmpp/prosody.pid"
log = { info = "/tmp/pq-xmpp/prosody.log" }

VirtualHost "localhost"
