#!/usr/bin/env bash
# Starts the stand-in servers of stubs/servers for a test run (chat.js: messaging.example and
# chat-service.example; bbs.js: ptt.cc, when present).
# Usage: start.sh [OUTDIR]   (default <repo>/target/stubs)
# OUTDIR gets cert.pem/key.pem, truststore.jks (password changeit), hosts (for
# -Djdk.net.hosts.file), the logs and the pid files that stop.sh uses.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
REPO="$(cd "$HERE/../.." && pwd)"
OUT="${1:-$REPO/target/stubs}"
mkdir -p "$OUT"
OUT="$(cd "$OUT" && pwd)"
cd "$HERE"

if [ ! -d node_modules ]; then
    if [ -f package-lock.json ]; then
        npm ci --no-audit --no-fund
    else
        npm install --no-audit --no-fund
    fi
fi

if [ ! -f "$OUT/cert.pem" ] || [ ! -f "$OUT/key.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 \
        -subj "/CN=messaging.example" \
        -addext "subjectAltName=DNS:messaging.example,DNS:messaging-dev.example,DNS:chat-service.example,DNS:ptt.cc" \
        -keyout "$OUT/key.pem" -out "$OUT/cert.pem" 2>/dev/null
    rm -f "$OUT/truststore.jks"
fi
if [ ! -f "$OUT/truststore.jks" ]; then
    keytool -importcert -noprompt -alias stubs -file "$OUT/cert.pem" \
        -keystore "$OUT/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
fi

cat > "$OUT/hosts" <<HOSTS
127.0.0.1 localhost
127.0.0.2 messaging.example messaging-dev.example
127.0.0.3 chat-service.example
127.0.0.4 ptt.cc
HOSTS

"$HERE/stop.sh" "$OUT"

nohup node chat.js "$OUT" >"$OUT/chat.log" 2>&1 </dev/null &
echo $! >"$OUT/chat.pid"
ports="127.0.0.2 127.0.0.3"
if [ -f bbs.js ]; then
    nohup node bbs.js >"$OUT/bbs.log" 2>&1 </dev/null &
    echo $! >"$OUT/bbs.pid"
    ports="$ports 127.0.0.4"
else
    echo "start.sh: bbs.js not found, ptt.cc stand-in not started" >&2
fi

for _ in $(seq 1 60); do
    waiting=""
    for name in chat bbs; do
        if [ -f "$OUT/$name.pid" ] && ! kill -0 "$(cat "$OUT/$name.pid")" 2>/dev/null; then
            echo "start.sh: $name.js exited" >&2
            cat "$OUT/$name.log" >&2
            "$HERE/stop.sh" "$OUT"
            exit 1
        fi
    done
    # chat.js logs a line once each of its servers listens (so another process on the port is not taken for it)
    [ "$(grep -c ' listening on ' "$OUT/chat.log" 2>/dev/null)" = 2 ] || waiting=" chat.js"
    for addr in $ports; do
        timeout 1 bash -c "exec 3<>/dev/tcp/$addr/443" 2>/dev/null || waiting="$waiting $addr"
    done
    if [ -z "$waiting" ]; then
        echo "stand-in servers listening on$(printf ' %s:443' $ports); logs in $OUT"
        exit 0
    fi
    sleep 0.5
done
echo "start.sh: not listening after 30 s:$waiting" >&2
tail -n 20 "$OUT"/*.log >&2 || true
"$HERE/stop.sh" "$OUT"
exit 1
