#!/usr/bin/env bash
# Starts the API stand-in (stubs/api_server.py) on a free local port, starts MainActivity in its
# host (Robolectric, through the start job's test) pointed at it, then stops the stand-in and
# prints its log.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
python3 -u stubs/api_server.py 0 >"$log" 2>&1 &
stand_in=$!
trap 'kill $stand_in; echo "API stand-in log:"; cat "$log"; rm -f "$log"' EXIT
url=
for _ in $(seq 50); do url=$(grep -o 'http://[^ ]*/' "$log") && break; sleep 0.2; done
[ -n "$url" ]
mvn -B test -Dtest=StartTest -Dtodo.api.url="$url"
