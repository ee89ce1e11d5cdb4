#!/bin/bash
# Builds the native stand-in (appstatus.c) into the eight library names the app loads.
set -e
cd "$(dirname "$0")/../.."
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p target/native
for name in jbcrypto openvpn1 openvpn2 opvpnutil osslspeedtest ovpn3 ovpnexec1 ovpnexec2; do
    gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" stubs/native/appstatus.c -o "target/native/lib$name.so"
done
