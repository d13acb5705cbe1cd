#!/usr/bin/env bash
# Starts the game-server stand-in (stubs/game-server) and the app on Robolectric, which plays the
# phone: the desktop's texts are printed and its picture is saved as target/desktop.png.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8765}
python3 stubs/game-server/server.py "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -q test -Dtest=PhoneStart -Dserver="http://127.0.0.1:$PORT"
