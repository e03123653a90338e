#!/usr/bin/env bash
# Starts the station (the module 001_fendenex on the host stand-in) in this process, from the built
# module: run `mvn -B -pl 001_fendenex -am install -DskipTests` first, which writes
# 001_fendenex/target/station.classpath. Settings are given as -D arguments (see README, Start),
# e.g. scripts/station.sh -Denvironet.station.adminPassword=CHANGE-ME
# Relative paths in the settings are taken from the repository root.
set -euo pipefail
cd "$(dirname "$0")/.."
# for the service-control stand-in (stubs/service-control): this process's pid and command line in
# the station home (setting environet.station.home)
home=target/station-home
for a in "$@"; do case $a in -Denvironet.station.home=*) home=${a#*=};; esac; done
mkdir -p "$home" && echo $$ >"$home/station.pid" && printf '%q ' "$PWD/scripts/station.sh" "$@" >"$home/station.args"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" \
  -cp "$(cat 001_fendenex/target/station.classpath):001_fendenex/target/environetCore.jar" \
  "$@" environet.station.launcher.StationLauncher
