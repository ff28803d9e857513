#!/usr/bin/env bash
# Starts the web service stand-in on a free loopback port with a data folder (default stubs/sample),
# runs the app against it under Robolectric (stub.AppLauncher), which prints the main screen and saves
# target/main-screen.png, then stops the stand-in. Usage: stubs/start.sh [FOLDER]
set -euo pipefail
cd "$(dirname "$0")/.."
data="${1:-stubs/sample}"
log=$(mktemp)
java stubs/host/stub/RatesService.java 0 "$data" > >(tee "$log") 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; rm -f "$log"' EXIT
port=""
while [ -z "$port" ]; do
  sleep 0.2
  kill -0 $pid 2>/dev/null || { echo "the stand-in did not start" >&2; exit 1; }
  port=$(grep -o 'listening on [0-9]*' "$log" | awk '{print $3}' || true)
done
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Drates.port="$port"
