#!/usr/bin/env bash
# Starts the device stand-in (stubs/device): MainActivity under Robolectric, commands on standard input.
# STORE_SERVER points the app's store URLs at the server stand-in (default: the one server.sh starts).
set -e
cd "$(dirname "$0")/.."
# Builds when a source is newer than the last build.
[ -f target/test-classpath.txt ] && [ -z "$(find src stubs pom.xml -newer target/test-classpath.txt -print -quit)" ] || { mvn -B -q test-compile && touch target/test-classpath.txt; }
export STORE_SERVER="${STORE_SERVER:-http://127.0.0.1:8787}"
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.calbevio.store.stubs.DeviceMainKt
