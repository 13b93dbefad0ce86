#!/usr/bin/env bash
# Runs a command with the stand-ins of stubs/ up: installs what a clean checkout lacks (aapt, the
# framework resources, the stand-ins' npm packages), starts stubs/server.js, waits until it is
# ready, runs the command and stops the stand-ins again.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [[ ! -f /usr/share/android-framework-res/framework-res.apk ]]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
[[ -d stubs/node_modules ]] || (cd stubs && npm ci --no-audit --no-fund)

log=$(mktemp)
node stubs/server.js >"$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null; rm -f "$log"' EXIT
for _ in $(seq 100); do
  grep -q ready "$log" && break
  kill -0 $server 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.2
done
"$@"
