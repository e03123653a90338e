#!/usr/bin/env bash
# Starts the station (the module 001_fendenex on the host stand-in) in this process, from the built
# module: run `mvn -B -pl 001_fendenex -am install -DskipTests` first, which writes
# 001_fendenex/target/station.classpath. Settings are given as -D arguments (see README, Start),
# e.g. scripts/station.sh -Denvironet.station.adminPassword=CHANGE-ME
# Relative paths in the settings are taken from the repository root.
set -euo pipefail
cd "$(dirname "$0")/.."
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" \
  -cp "$(cat 001_fendenex/target/station.classpath):001_fendenex/target/environetCore.jar" \
  "$@" environet.station.launcher.StationLauncher
