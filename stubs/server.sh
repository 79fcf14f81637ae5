#!/usr/bin/env bash
# Starts the store server stand-in (stubs/server) on 127.0.0.1:${PORT:-8787}, building it first if needed.
set -e
cd "$(dirname "$0")/.."
[ -f target/test-classpath.txt ] && [ -f target/test-classes/com/calbevio/store/stubs/StoreServer.class ] || mvn -B -q test-compile
exec java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.calbevio.store.stubs.StoreServerKt "${PORT:-8787}"
