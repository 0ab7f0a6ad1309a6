#!/bin/bash
# Starts or stops the stand-in DNS hierarchy: NSD for the root (127.0.0.2), test. (127.0.0.3) and
# example.test. (127.0.0.4), and a recursive Unbound (127.0.0.5). Needs root for port 53.
set -e
cd "$(dirname "$0")"
mkdir -p run
case "$1" in
start)
    for name in root test example; do
        nsd -c nsd-$name.conf
    done
    unbound -c unbound.conf
    ;;
stop)
    for pid in run/*.pid; do
        [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null || true
        rm -f "$pid"
    done
    ;;
*)
    echo "Usage: $0 start|stop" >&2
    exit 64
    ;;
esac
