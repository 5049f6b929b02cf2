#!/usr/bin/env bash
# Starts the stand-in servers and runs the app on Robolectric as a TV would: ./start.sh [SETUP_CODE]
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt 2>&1 | grep -v '^ResourceType' >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.TvHostKt "$@" \
    2> >(grep --line-buffered -v -e '^Intent = ' -e '^ResourceType' >&2)
