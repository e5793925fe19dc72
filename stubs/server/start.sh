#!/usr/bin/env bash
# Starts LibraryServer.java, the stand-in for the library's web service (PublicWeb.asmx and its
# image pages), in the background on 127.0.0.1 ports 80 (http) and 443 (https).
# It first makes a fresh TLS key whose certificate names every host of stubs/server/hosts, and the
# truststore the app's JVM is given (pom.xml: -Djavax.net.ssl.trustStore), in target/stub-server/.
# Waits until the server answers; its pid goes to target/stub-server/server.pid, its log to
# target/stub-server/server.log. Stop it with stubs/server/stop.sh.
set -euo pipefail
cd "$(dirname "$0")/../.."
run=target/stub-server
pass=changeit
mkdir -p "$run"

if [ -f "$run/server.pid" ] && kill -0 "$(cat "$run/server.pid")" 2>/dev/null; then
    echo "stand-in server already running (pid $(cat "$run/server.pid"))"
    exit 0
fi

san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/server/hosts)
rm -f "$run/server.p12" "$run/server.crt" "$run/truststore.p12"
keytool -genkeypair -alias libraryserver -keyalg RSA -keysize 2048 -validity 30 \
    -dname "CN=Library web service stand-in" -ext "SAN=${san}ip:127.0.0.1" \
    -keystore "$run/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" 2>/dev/null
keytool -exportcert -alias libraryserver -keystore "$run/server.p12" -storepass "$pass" \
    -rfc -file "$run/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias libraryserver -file "$run/server.crt" \
    -keystore "$run/truststore.p12" -storetype PKCS12 -storepass "$pass" 2>/dev/null

nohup java stubs/server/LibraryServer.java --data stubs/server/data.txt \
    --words src/main/res/values/words.xml --keystore "$run/server.p12" --storepass "$pass" \
    >"$run/server.log" 2>&1 &
echo $! >"$run/server.pid"

for _ in $(seq 1 150); do
    if curl -sf -o /dev/null --cacert "$run/server.crt" --resolve www.booklibrary.example:443:127.0.0.1 \
            https://www.booklibrary.example/PublicWeb.asmx \
        && curl -sf -o /dev/null http://127.0.0.1/PublicWeb.asmx; then
        echo "stand-in server up (pid $(cat "$run/server.pid")), log $run/server.log"
        exit 0
    fi
    if ! kill -0 "$(cat "$run/server.pid")" 2>/dev/null; then
        break
    fi
    sleep 0.2
done
echo "stand-in server did not start; its log:" >&2
cat "$run/server.log" >&2
kill "$(cat "$run/server.pid")" 2>/dev/null || true
rm -f "$run/server.pid"
exit 1
