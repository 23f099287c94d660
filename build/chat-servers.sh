#!/usr/bin/env bash
# Starts the chat's servers on 127.0.0.1 for the tests and the start command, if they are not up:
# Debian's prosody (XMPP, port 5222, domain im.example, TLS with a certificate made here) and
# Debian's rabbitmq-server (AMQP, port 5672, user guest). Their files live in target/chat/; the
# Java trust store for the certificate is target/chat/xmpp-trust.p12 (password "changeit").
# Usage: bash build/chat-servers.sh [start|stop]
set -euo pipefail
dir=$(cd "$(dirname "$0")/.." && pwd)/target/chat
mkdir -p "$dir/prosody-data" "$dir/rabbitmq"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ "${1:-start}" = stop ]; then
  [ -f "$dir/prosody.pid" ] && kill "$(cat "$dir/prosody.pid")" 2>/dev/null || true
  HOME="$dir/rabbitmq" RABBITMQ_CONF_ENV_FILE="$dir/rabbitmq/env" /usr/lib/rabbitmq/bin/rabbitmqctl -n waiyutu@localhost stop >/dev/null 2>&1 || true
  exit 0
fi

if [ ! -f "$dir/xmpp-trust.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=im.example" \
    -addext "subjectAltName=DNS:im.example" -keyout "$dir/im.example.key" -out "$dir/im.example.crt" 2>/dev/null
  chmod 644 "$dir/im.example.key"
  keytool -importcert -noprompt -alias im.example -file "$dir/im.example.crt" \
    -keystore "$dir/xmpp-trust.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi

# A prosody that Debian's package started (its own domain and certificate) gives way to ours.
if up 5222 && ! { [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; }; then
  timeout 20 prosodyctl stop >/dev/null 2>&1 || true
  sleep 1
fi
if ! up 5222; then
  cat > "$dir/prosody.cfg.lua" <<EOF
pidfile = "$dir/prosody.pid"
data_path = "$dir/prosody-data"
run_as_root = true
daemonize = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
plugin_paths = { "$(dirname "$dir")/../build/prosody" }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "register", "offline", "posix", "full_jid_login" }
modules_disabled = { "s2s" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = true
authentication = "internal_hashed"
storage = "memory"
log = { info = "$dir/prosody.log"; error = "$dir/prosody.err" }
VirtualHost "im.example"
  ssl = { key = "$dir/im.example.key"; certificate = "$dir/im.example.crt" }
EOF
  prosody --config "$dir/prosody.cfg.lua" </dev/null >"$dir/prosody.out" 2>&1 &
fi

if ! up 5672; then
  cat > "$dir/rabbitmq/env" <<EOF
NODENAME=waiyutu@localhost
NODE_IP_ADDRESS=127.0.0.1
NODE_PORT=5672
MNESIA_BASE=$dir/rabbitmq/mnesia
LOG_BASE=$dir/rabbitmq/log
ENABLED_PLUGINS_FILE=$dir/rabbitmq/enabled_plugins
EOF
  echo "[]." > "$dir/rabbitmq/enabled_plugins"
  HOME="$dir/rabbitmq" RABBITMQ_CONF_ENV_FILE="$dir/rabbitmq/env" \
    /usr/lib/rabbitmq/bin/rabbitmq-server </dev/null >"$dir/rabbitmq.out" 2>&1 &
fi

for i in $(seq 1 60); do
  up 5222 && up 5672 && exit 0
  sleep 1
done
echo "chat servers did not start; see $dir" >&2
exit 1
