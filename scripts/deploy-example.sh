#!/usr/bin/env bash
# Lays out a CFXHOME with the identity stand-in and the example greeter service deployed.
# usage: scripts/deploy-example.sh CFXHOME  (build first: mvn -q package -DskipTests)
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
cfxhome=$1
mkdir -p "$cfxhome/bin" "$cfxhome/services/identity/com/fenranor/stubs" "$cfxhome/services/greeter"
cp "$top/stubs/com/fenranor/stubs/identity/service-info.xml" "$cfxhome/services/identity/"
cp -r "$top/target/classes/com/fenranor/stubs/identity" "$cfxhome/services/identity/com/fenranor/stubs/"
cp "$top/examples/greeter/service-info.xml" "$cfxhome/services/greeter/"
javac -nowarn -d "$cfxhome/services/greeter" -cp "$top/target/classes:$(cat "$top/target/classpath.txt")" \
    $(find "$top/examples/greeter" -name '*.java')
echo "deployed identity and greeter under $cfxhome/services"
