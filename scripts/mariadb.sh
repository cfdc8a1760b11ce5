#!/usr/bin/env bash
# Starts a private MariaDB (Debian mariadb-server) on 127.0.0.1:${GSAUTH_DB_PORT:-3306}, data in run/mariadb,
# and creates the database gsauth with the user gsauth (password gsauth). Does nothing when it already answers.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DATA=$ROOT/run/mariadb
PORT=${GSAUTH_DB_PORT:-3306}
SOCK=$DATA/mysqld.sock
if mariadb -h127.0.0.1 -P"$PORT" -ugsauth -pgsauth -e 'SELECT 1' gsauth >/dev/null 2>&1; then exit 0; fi
mkdir -p "$DATA"
[ -d "$DATA/mysql" ] || mariadb-install-db --no-defaults --datadir="$DATA" --user="$(whoami)" >/dev/null
mariadbd --no-defaults --datadir="$DATA" --socket="$SOCK" --port="$PORT" --bind-address=127.0.0.1 \
	--user="$(whoami)" --pid-file="$DATA/mysqld.pid" --log-error="$DATA/error.log" >/dev/null 2>&1 &
for _ in $(seq 60); do mariadb --socket="$SOCK" -uroot -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
mariadb --socket="$SOCK" -uroot -e "CREATE DATABASE IF NOT EXISTS gsauth;
CREATE USER IF NOT EXISTS 'gsauth'@'127.0.0.1' IDENTIFIED BY 'gsauth';
CREATE USER IF NOT EXISTS 'gsauth'@'localhost' IDENTIFIED BY 'gsauth';
GRANT ALL ON *.* TO 'gsauth'@'127.0.0.1'; GRANT ALL ON *.* TO 'gsauth'@'localhost'; FLUSH PRIVILEGES;"
echo "MariaDB on 127.0.0.1:$PORT, database gsauth, user gsauth/gsauth"
