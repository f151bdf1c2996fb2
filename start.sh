#!/bin/sh
# The start: the backend stand-in (stubs/backend) on 127.0.0.1:8090, then the app under Robolectric
# as a device runs it (src/test/java/ag/bot/aris/ArisStart.java), printing what its screen shows.
# Usage: ./start.sh [MINUTES]   (default 3)
cd "$(dirname "$0")" || exit 1
PORT=8090
java stubs/backend/ArisBackend.java $PORT stubs/backend/data.json &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
trap 'exit 130' INT TERM
mvn -B -ntp -q test -Dtest=ArisStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Daris.start.minutes="${1:-3}" -Daris.server=http://127.0.0.1:$PORT/
