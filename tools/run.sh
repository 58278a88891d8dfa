#!/usr/bin/env bash
# Starts the stand-ins from stubs/, then the app under Robolectric for N seconds (default 60).
# Drop pesos meanwhile: curl -X POST 'http://127.0.0.1:8765/op/drop?pesos=5'
set -euo pipefail
cd "$(dirname "$0")/.."
secs="${1:-60}"
python3 stubs/esp32_stub.py 8765 & esp=$!
python3 stubs/cloud_server.py 8766 & cloud=$!
trap 'kill $esp $cloud 2>/dev/null' EXIT
sleep 1
mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Drun.seconds="$secs" \
    -Desp32=http://127.0.0.1:8765 -Dlicense=http://127.0.0.1:8766 | grep -E '^\[[0-9]+ s\]|BUILD|ERROR'
