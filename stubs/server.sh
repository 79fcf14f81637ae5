#!/usr/bin/env bash
# Starts the store server stand-in (stubs/server) on 127.0.0.1:${PORT:-8787}, building it first if needed.
set -e
cd "$(dirname "$0")/.."
# Builds when a source is newer than the last build.
[ -f target/test-classpath.txt ] && [ -z "$(find src stubs pom.xml -newer target/test-classpath.txt -print -quit)" ] || { mvn -B -q test-compile && touch target/test-classpath.txt; }
exec java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.calbevio.store.stubs.StoreServerKt "${PORT:-8787}"
