#!/bin/sh
# The platform stand-in: makes <outdir>/keystore.p12 (PKCS12, password changeit), the self-signed
# certificate of stubs/platform/PlatformServer, valid for every host in stubs/platform/hosts and for
# 127.0.0.1. The same file serves as the JVM's javax.net.ssl.trustStore. Skips the work when the
# keystore is newer than the hosts file.
set -e
out="${1:?usage: make-keystore.sh <outdir>}"
hosts="$(dirname "$0")/hosts"
ks="$out/keystore.p12"
[ -f "$ks" ] && [ "$ks" -nt "$hosts" ] && exit 0
mkdir -p "$out"
rm -f "$ks"
san="$(grep -v '^#' "$hosts" | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')ip:127.0.0.1"
# Certificates are stored unencrypted, so the file is also readable as a trust store without a password.
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -genkeypair -alias platform -keyalg RSA -keysize 2048 \
  -validity 3650 -dname "CN=platform stand-in" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$ks" -storepass changeit -keypass changeit -noprompt
