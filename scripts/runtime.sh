#!/usr/bin/env bash
# Runs the service runtime (ServiceMain) on the plain class path, for the services under $CFXHOME/services.
# usage: scripts/runtime.sh CFXHOME        (build first: mvn -q package -DskipTests)
# Stop it with Ctrl-C or `kill <pid>` (SIGTERM): the services are de-registered and stopped.
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
cfxhome=$(cd "$1" && pwd)
mkdir -p "$cfxhome/bin"
rm -f "$cfxhome/bin/startup.completed"
exec java -DCFXHOME="$cfxhome" -Dmodule.path="$top/src/main/modules" \
    -cp "$top/target/classes:$(cat "$top/target/classpath.txt")" com.fenranor.service.main.ServiceMain
