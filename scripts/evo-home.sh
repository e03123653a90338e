#!/usr/bin/env bash
# Lays out the install folder that the evo web app reaches from Tomcat's working directory by
# "../..": db/bin/mariadb-dump.exe and db/bin/mariadb.exe, MariaDB's dump and client programs
# (BackupService, RestoreService). The station home goes beside them as niagara (the station's
# setting environet.station.home), and Tomcat's working directory two levels down (e.g. app/tomcat).
# The station host's files that the web app reads and writes there: niagara/defaults/nre.properties
# and niagara/daemonhome/etc/nre.properties (the station's -Xmx, read to the next space, hence no
# line end) and niagara/daemonhome/daemon/daemon.properties (the station's autostart).
# Usage: scripts/evo-home.sh HOME
# The web app runs each program with one command line (Runtime.exec(String)); a Windows program
# splits that line itself by its quoting rules ("source dump.sql" is one argument), so each .exe
# here hands the line to the shell to split the same way.
set -euo pipefail
mkdir -p "$1/db/bin"
for p in mariadb-dump:mysqldump mariadb:mysql; do
  exe="$1/db/bin/${p%%:*}.exe"
  printf '#!/bin/sh\neval exec %s "$*"\n' "$(command -v "${p%%:*}" || command -v "${p#*:}")" >"$exe"
  chmod +x "$exe"
done
mkdir -p "$1/niagara/defaults" "$1/niagara/daemonhome/etc" "$1/niagara/daemonhome/daemon"
printf 'java.options=-Xmx8192M' | tee "$1/niagara/defaults/nre.properties" >"$1/niagara/daemonhome/etc/nre.properties"
echo 'station.station.isautostart=true' >"$1/niagara/daemonhome/daemon/daemon.properties"
