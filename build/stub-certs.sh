#!/bin/sh
# Makes the show stand-in's own key and certificate (for every host in stubs/server/hosts) and a
# trust store holding that certificate, with keytool, again whenever the hosts file changes.
# $1 = project basedir, $2 = build directory
set -e
B="$1"; T="$2"; P=stubpass
[ "$T/stub-truststore.p12" -nt "$B/stubs/server/hosts" ] && exit 0
mkdir -p "$T"; rm -f "$T/stub-keystore.p12" "$T/stub-truststore.p12" "$T/stub.cer"
SAN=$(grep -v '^#' "$B/stubs/server/hosts" | tr -s ' \t' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias show -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=show stand-in" \
  -ext "SAN=$SAN" -storetype PKCS12 -keystore "$T/stub-keystore.p12" -storepass $P -keypass $P
keytool -exportcert -alias show -keystore "$T/stub-keystore.p12" -storepass $P -file "$T/stub.cer"
keytool -importcert -noprompt -alias show -file "$T/stub.cer" -storetype PKCS12 -keystore "$T/stub-truststore.p12" -storepass $P
