#!/usr/bin/env bash
# For the stand-in servers (YouTrack, Jira and its SSO endpoint): a self-signed certificate made with
# the JDK's keytool (standin.p12, for --keystore), the trust store a JVM needs to talk to them
# (-Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit), and a
# hosts file that maps the Jira names to this machine (-Djdk.net.hosts.file=DIR/hosts).
set -euo pipefail
dir=${1:?usage: make-certs.sh DIR}
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
mkdir -p "$dir"
rm -f "$dir/standin.p12" "$dir/truststore.p12" "$dir/standin.crt"
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1,dns:jira.example,dns:sso.example \
  -keystore "$dir/standin.p12" -storetype PKCS12 -storepass changeit
"$keytool" -exportcert -rfc -alias standin -keystore "$dir/standin.p12" -storepass changeit -file "$dir/standin.crt"
"$keytool" -importcert -noprompt -alias standin -file "$dir/standin.crt" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
printf '127.0.0.1 localhost jira.example sso.example\n' > "$dir/hosts"
