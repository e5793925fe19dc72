#!/usr/bin/env bash
# Stops LibraryServer.java, the stand-in for the library's web service, started by
# stubs/server/start.sh (the pid in target/stub-server/server.pid).
set -euo pipefail
cd "$(dirname "$0")/../.."
pidfile=target/stub-server/server.pid
if [ ! -f "$pidfile" ]; then
    echo "stand-in server not running (no $pidfile)"
    exit 0
fi
pid=$(cat "$pidfile")
if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 50); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 0.1
    done
    echo "stand-in server stopped (pid $pid)"
fi
rm -f "$pidfile"
