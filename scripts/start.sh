#!/usr/bin/env bash
# Starts the program on this machine with its default settings (README, Start): MariaDB
# (scripts/mariadb.sh), the build, the station and the chart export stand-in (scripts/station.sh and
# stubs/highcharts-export in the background, output in target/station.log and target/highcharts.log,
# ended when this script ends) and the evo web app in Tomcat (cargo:run in the
# foreground, until Ctrl-C). The station's admin password is required:
#   ENVIRONET_STATION_ADMIN_PASSWORD=CHANGE-ME scripts/start.sh [-Dsetting=value ...]
# The -D arguments go to cargo:run (the web app's settings).
set -euo pipefail
cd "$(dirname "$0")/.."
: "${ENVIRONET_STATION_ADMIN_PASSWORD:?the station admin password is required}"
bash scripts/mariadb.sh
mvn -B -pl 001_fendenex,003_evo -am install -DskipTests
mkdir -p target
# the web app's install folder (its Tomcat works in 003_evo/target/home/app/tomcat)
bash scripts/evo-home.sh 003_evo/target/home
bash scripts/station.sh -Denvironet.station.home=003_evo/target/home/niagara -Denvironet.station.adminPassword="$ENVIRONET_STATION_ADMIN_PASSWORD" >target/station.log 2>&1 &
station=$!
mvn -B -q -pl stubs/highcharts-export exec:java >target/highcharts.log 2>&1 &
charts=$!
# the station by its pid file too (a restore starts it anew)
trap 'kill "$station" "$(cat 003_evo/target/home/niagara/station.pid)" "$charts" 2>/dev/null || true' EXIT
# the web app's restore stops and starts the station with sc and net: the service-control stand-in
export PATH="$PWD/stubs/service-control:$PATH"
mvn -B -pl 003_evo cargo:run "$@"
