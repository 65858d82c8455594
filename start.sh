#!/bin/bash
# The start command: installs what is missing, starts the servers on this machine (stubs/servers.sh),
# builds the app and runs it under Robolectric (host/java/host/Phone.java), reading typed commands.
set -e
cd "$(dirname "$0")"
bash stubs/servers.sh install >&2
bash stubs/servers.sh start >&2
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED ${FACEBOOK_ACCOUNT:+-Dfacebook.account=$FACEBOOK_ACCOUNT} \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.Phone
