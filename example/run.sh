#!/usr/bin/env bash
# Makes a CA and two signers with keytool, then runs CheckSigners.java against target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/example
rm -rf "$dir" && mkdir -p "$dir"
kt() { keytool -keystore "$dir/keys.p12" -storetype PKCS12 -storepass changeit "$@"; }
kt -genkeypair -alias ca -dname "CN=Example CA" -keyalg EC -ext bc:c=ca:true
kt -genkeypair -alias good -dname "CN=Example Good Signer" -keyalg EC
kt -genkeypair -alias bad -dname "CN=Example Bad Signer" -keyalg EC
kt -exportcert -alias ca -rfc -file "$dir/ca.pem"
kt -certreq -alias good | kt -gencert -alias ca -ext KU:c=digitalSignature,nonRepudiation -rfc -outfile "$dir/good.pem"
kt -certreq -alias bad | kt -gencert -alias ca -ext KU:c=keyEncipherment -rfc -outfile "$dir/bad.pem"
java -cp target/classes example/CheckSigners.java "$dir"
