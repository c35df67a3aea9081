#!/bin/sh
# Stand-in TLS material for the backend stand-in (stubs/backend.py): a self-signed certificate for
# the four origins that the app names, and a trust store with it for the test JVM. Made once per
# build folder; no key of the app's own.
set -e
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=backend-stand-in \
  -addext subjectAltName=DNS:auth.service.example,DNS:admin.service.example,DNS:pdf-gateway.example,DNS:backend.example \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias backend-stand-in -file "$dir/cert.pem" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass stand-in >/dev/null 2>&1
