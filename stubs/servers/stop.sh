#!/usr/bin/env bash
# Stops the stand-in servers that start.sh started, by the pid files in OUTDIR.
# Usage: stop.sh [OUTDIR]   (default <repo>/target/stubs)
set -u

HERE="$(cd "$(dirname "$0")" && pwd)"
OUT="${1:-$HERE/../../target/stubs}"

for name in chat bbs; do
    pidfile="$OUT/$name.pid"
    [ -f "$pidfile" ] || continue
    pid="$(cat "$pidfile")"
    # Only a process that still runs this script's node file is ours to stop.
    if [ -n "$pid" ] && grep -q "$name.js" "/proc/$pid/cmdline" 2>/dev/null; then
        kill "$pid" 2>/dev/null
        for _ in $(seq 1 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
        kill -9 "$pid" 2>/dev/null
    fi
    rm -f "$pidfile"
done
exit 0
