#!/usr/bin/env bash
# Builds, starts the stand-in gateway (stubs/gateway, in place of the vendor's server) in the
# background, writes target/browser.jad from browser.jad.in with its address and public key, and
# starts MicroEmulator with the MIDlet and that JAD. The gateway stops when the emulator exits.
# Usage: ./run.sh [port]   (GATEWAY_KEYS=file: where the gateway keeps its keys, default ~/.gateway/keys;
#                            EMULATOR=org.microemu.app.Headless runs without a window)
set -euo pipefail
cd "$(dirname "$0")"
PORT=${1:-9090}
KEYS=${GATEWAY_KEYS:-$HOME/.gateway/keys}
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
rm -f target/gateway-key.hex
java -cp target/classes gateway.Gateway "$PORT" --keys "$KEYS" --pub target/gateway-key.hex > target/gateway.log 2>&1 &
GW=$!
trap 'kill $GW 2>/dev/null' EXIT
for i in $(seq 60); do
	[ -s target/gateway-key.hex ] && grep -q "gateway stand-in on" target/gateway.log && break
	kill -0 $GW 2>/dev/null || { cat target/gateway.log; exit 1; }
	sleep 0.5
done
sed -e "s/@PORT@/$PORT/" -e "s/@KEY@/$(cat target/gateway-key.hex)/" browser.jad.in > target/browser.jad
echo "gateway on 127.0.0.1:$PORT (log: target/gateway.log), JAD: target/browser.jad"
java -cp "$CP" ${EMULATOR:-org.microemu.app.Main} --appclassloader system --propertiesjad target/browser.jad app.browser.Browser
