#!/bin/sh
# The start: builds the game, then runs SkyBallActivity under Robolectric (stubs/start/com/telveza/start/Start.java)
# playing the commands of the script file given, or of standard input.
# With --sdk-example it runs the coupon SDK's example instead (stubs/start/jp/ne/elvavio/stub/SdkExample.java).
cd "$(dirname "$0")/.." || exit 1
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2 || exit 1
main=com.telveza.start.Start
[ "$1" = "--sdk-example" ] && main=jp.ne.elvavio.stub.SdkExample
exec java -Djdk.net.hosts.file=stubs/hosts -Drobolectric.usePreinstrumentedJars=false \
	-cp "target/test-classes:target/classes:$(cat target/classpath.txt)" $main "${1:--}"
