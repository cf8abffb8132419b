#!/bin/sh
# Stand-in TLS material for stubs/server (StandInServer): makes, if missing, a self-signed RSA key
# and certificate covering every host name the app uses (standin.p12, key entry "standin") and a
# trust store holding that certificate (truststore.p12), both PKCS12 with password changeit, plus
# the certificate as PEM (standin.crt, for curl --cacert).
# Usage: stubs/make-certs.sh [output dir, default target/stubs]
set -e
out=${1:-target/stubs}
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then keytool="$JAVA_HOME/bin/keytool"; else keytool=keytool; fi
mkdir -p "$out"
if [ -f "$out/standin.p12" ] && [ -f "$out/truststore.p12" ]; then exit 0; fi
rm -f "$out/standin.p12" "$out/truststore.p12" "$out/standin.crt"

san="dns:localhost,ip:127.0.0.1"
for sub in www tw en cn; do
	for domain in reader ebook-service bookservice books ebook-portal ebookshelf; do
		san="$san,dns:$sub.$domain.example"
	done
done
san="$san,dns:notice.example,dns:notice.reader.example,dns:token.service.example,dns:kinesis.ap-northeast-1.amazonaws.com"

"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=www.reader.example, O=Stand-in" -ext "SAN=$san" \
	-keystore "$out/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias standin -keystore "$out/standin.p12" -storepass changeit -file "$out/standin.crt"
"$keytool" -importcert -noprompt -alias standin -file "$out/standin.crt" \
	-keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
