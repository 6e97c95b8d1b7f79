#!/bin/sh
# Prepares what the server stand-ins (stubs/server/standin) need before the test JVM starts:
# target/standin/keystore.jks, a self-signed key for the https hosts made with the JDK's keytool. The https stand-in
# presents it and the test JVM trusts it (-Djavax.net.ssl.trustStore=target/standin/keystore.jks
# -Djavax.net.ssl.trustStorePassword=standin). StandIns.start() makes the same file when it is missing.
# The host names map to this machine through the committed text file stubs/server/hosts (-Djdk.net.hosts.file).
set -e
cd "$(dirname "$0")/../.."
mkdir -p target/standin
KS=target/standin/keystore.jks
# A key made before the beacon API's https lacks its name: it is made again.
if [ -f "$KS" ] && ! keytool -list -v -keystore "$KS" -storepass standin 2>/dev/null | grep -q "api.beacon.example"; then
  rm -f "$KS"
fi
if [ ! -f "$KS" ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.shop.example" \
    -ext "SAN=dns:www.shop.example,dns:www.store.example,dns:api.beacon.example" -storetype JKS \
    -keystore "$KS" -storepass standin -keypass standin
fi
echo "stand-in keystore: $KS"
