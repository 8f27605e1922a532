#!/usr/bin/env bash
# Starts the in-memory server replacement (stubs/server) on 127.0.0.1, port $1 (default 8080).
# Builds the test class path first; run from the repository root.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
exec java -cp "target/test-classes:$(cat target/test-cp.txt)" org.lorvavex.stubs.server.MainKt "${1:-8080}"
