#!/bin/sh
# The start: builds the game, then runs SkyBallActivity under Robolectric (stubs/start/com/telveza/start/Start.java)
# playing the commands of the script file given, or of standard input.
cd "$(dirname "$0")/.." || exit 1
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2 || exit 1
exec java -Djdk.net.hosts.file=stubs/hosts -Drobolectric.usePreinstrumentedJars=false \
	-cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.telveza.start.Start "${1:--}"
