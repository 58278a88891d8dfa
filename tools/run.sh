#!/usr/bin/env bash
# Starts the stand-ins from stubs/, then the app under Robolectric for N seconds (default 60).
# Once the "[0 s]" line shows, drop pesos: curl -X POST 'http://127.0.0.1:8765/op/drop?pesos=5'
set -euo pipefail
cd "$(dirname "$0")/.."
secs="${1:-60}"
mkdir -p target
python3 stubs/esp32_stub.py 8765 > target/esp32_stub.log 2>&1 & esp=$!
python3 stubs/cloud_server.py 8766 ${QR_SECRET:-} > target/cloud_server.log 2>&1 & cloud=$!
trap 'kill $esp $cloud 2>/dev/null' EXIT
sleep 1
mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Drun.seconds="$secs" \
    -Desp32=http://127.0.0.1:8765 -Dlicense=http://127.0.0.1:8766 -Dqr.pairing.test.secret="${QR_SECRET:-REPLACE_ME}" \
    ${QR_SECRET:+-Dqr.pairing.secret=$QR_SECRET} \
    | grep --line-buffered -E '^\[[0-9]+ s\]|^Pairing|BUILD|ERROR'
