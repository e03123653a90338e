#!/usr/bin/env bash
# Makes sure MariaDB answers on 127.0.0.1:3306 and holds the web app's database and user.
# Where no server answers, Debian's package is installed (if missing) and its server started.
# Settings (environment): ENVIRONET_DB_NAME (environet), ENVIRONET_DB_USER (environet),
# ENVIRONET_DB_PASSWORD (environet); the server's admin account: MARIADB_ROOT_USER (root),
# MARIADB_ROOT_PASSWORD (empty). ENVIRONET_DB_FRESH=1 drops the database first (the web app's
# integration tests start on an empty one).
set -euo pipefail

DB_HOST=127.0.0.1
DB_PORT=3306
DB_NAME=${ENVIRONET_DB_NAME:-environet}
DB_USER=${ENVIRONET_DB_USER:-environet}
DB_PASSWORD=${ENVIRONET_DB_PASSWORD:-environet}
DB_FRESH=${ENVIRONET_DB_FRESH:-0}
ROOT_USER=${MARIADB_ROOT_USER:-root}
ROOT_PASSWORD=${MARIADB_ROOT_PASSWORD:-}

client() {
  MYSQL_PWD="$ROOT_PASSWORD" mariadb --protocol=TCP -h "$DB_HOST" -P "$DB_PORT" -u "$ROOT_USER" "$@"
}

answers() {
  client -e 'SELECT 1' >/dev/null 2>&1
}

if ! answers; then
  if [ ! -x /usr/sbin/mariadbd ] || ! command -v mariadb >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client
  fi
  mkdir -p /run/mysqld
  chown mysql:mysql /run/mysqld 2>/dev/null || true
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- \
    --user=mysql --bind-address="$DB_HOST" --port="$DB_PORT"
  for _ in $(seq 1 60); do
    answers && break
    sleep 1
  done
  answers || { echo "MariaDB does not answer on $DB_HOST:$DB_PORT" >&2; exit 1; }
fi

# Names are quoted as identifiers, the password as a string literal.
esc() { printf '%s' "$1" | sed "s/'/''/g"; }
if [ "$DB_FRESH" = 1 ]; then
  client -e "DROP DATABASE IF EXISTS \`$DB_NAME\`"
fi
client <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$(esc "$DB_USER")'@'localhost' IDENTIFIED BY '$(esc "$DB_PASSWORD")';
CREATE USER IF NOT EXISTS '$(esc "$DB_USER")'@'127.0.0.1' IDENTIFIED BY '$(esc "$DB_PASSWORD")';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$(esc "$DB_USER")'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$(esc "$DB_USER")'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB answers on $DB_HOST:$DB_PORT; database '$DB_NAME' and user '$DB_USER' are ready."
