#!/usr/bin/env bash
# ./start.sh [CALLS] -- builds the app, then starts WebViewActivity under Robolectric as the host
# would, plays the browser's part for the page it loads and, given a file of calls (one a line,
# name(arg, ...) with JSON literals; # starts a comment), calls each on the page's AndroidAPI.
# Prints loaded:, call:, returned:, page: and dialog: lines; writes window.png.
set -euo pipefail
cd "$(dirname "$0")"
calls=""
if [ $# -gt 0 ]; then calls=$(realpath "$1"); fi
mvn -q -B test-compile >&2
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath >/dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -Dstart.calls="$calls" -Dstart.png="$PWD/window.png" \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  com.lorradex.schoolschedule.StartApp
