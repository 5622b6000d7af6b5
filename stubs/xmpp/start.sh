#!/bin/bash
# XMPP server stand-in: starts Debian's prosody (apt-get install prosody) on 127.0.0.1:5222 with
# prosody.cfg.lua and makes the accounts the messaging runs log in with: pqrm for both programs,
# imp0001, pro0001 and vec0001 for the recorder links (standin.XmppRecorderLink). Safe to run again.
set -eu
cd "$(dirname "$0")"
data=/tmp/pq-xmpp
mkdir -p $data/certs
# prosody drops root for its own user, which must read the config and write the data
cp prosody.cfg.lua groups.txt $data/
if [ "$(id -u)" = 0 ]; then chown -R prosody:prosody $data; fi
ctl() { prosodyctl --config $data/prosody.cfg.lua "$@"; }
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if ! ctl status &>/dev/null; then
  # a prosody started on its package's own config (TLS required) holds the port: stop it first
  if up; then systemctl stop prosody 2>/dev/null || prosodyctl stop || true; sleep 1; fi
  ctl start
fi
for a in pqrm:pqrm imp0001:recorder pro0001:recorder vec0001:recorder; do
  ctl register ${a%%:*} localhost ${a#*:} >/dev/null
done
for i in $(seq 50); do up && exit 0; sleep 0.2; done
echo "prosody did not start: see $data/prosody.log" >&2
exit 1
