#!/usr/bin/env bash
# Starts the local XMPP server for sms: Prosody from Debian's packages, run (not rebuilt) on
# localhost:5222 with the domain "localhost", the chat rooms "conference.localhost" and the
# accounts alice and bob (password secret). Its data, pid and log stay in target/xmpp-server.
set -e
here=$(cd "$(dirname "$0")" && pwd)
export SMS_XMPP_DIR="$here/../target/xmpp-server"
config="$here/prosody.cfg.lua"
if ! command -v prosody >/dev/null; then
	apt-get update
	apt-get install -y prosody
fi
mkdir -p "$SMS_XMPP_DIR/certs"
if ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
	nohup prosody --config "$config" -F >"$SMS_XMPP_DIR/prosody.out" 2>&1 &
	for i in $(seq 50); do
		(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
		sleep 0.2
	done
	(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null || { cat "$SMS_XMPP_DIR/prosody.out"; exit 1; }
fi
for name in alice bob; do
	prosodyctl --config "$config" register $name localhost secret
done
