#!/usr/bin/env bash
# Private MariaDB server for the message store: 127.0.0.1:3406, data in <repo>/.db/data.
# Usage: scripts/db.sh          install if missing, start if not running, create db/user, load schema
#        scripts/db.sh stop     stop the private server
# Idempotent: a second run finds the server up, leaves it running and only re-applies the schema.
set -euo pipefail

REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
DB_DIR="$REPO/.db"
DATA_DIR="$DB_DIR/data"
SOCKET="$DB_DIR/mysqld.sock"
# A unix socket path has at most 107 bytes: a deep checkout keeps its socket in /tmp instead.
if [ "${#SOCKET}" -gt 100 ]; then
    SOCKET="/tmp/messagestore-db-$(printf '%s' "$REPO" | md5sum | cut -c1-12).sock"
fi
PID_FILE="$DB_DIR/mysqld.pid"
LOG_FILE="$DB_DIR/mysqld.log"
PORT=3406
DB_NAME=messagestore
DB_USER=messagestore
DB_PASSWORD=messagestore
SCHEMA="$REPO/src/main/resources/sql/schema.sql"

log() { echo "db.sh: $*"; }

find_tool() {
    local name
    for name in "$@"; do
        if command -v "$name" >/dev/null 2>&1; then command -v "$name"; return 0; fi
        if [ -x "/usr/sbin/$name" ]; then echo "/usr/sbin/$name"; return 0; fi
        if [ -x "/usr/bin/$name" ]; then echo "/usr/bin/$name"; return 0; fi
    done
    return 1
}

as_root() {
    if [ "$(id -u)" -eq 0 ]; then "$@"; else sudo "$@"; fi
}

install_if_missing() {
    if find_tool mariadbd mysqld >/dev/null && find_tool mariadb mysql >/dev/null \
        && find_tool mariadb-install-db mysql_install_db >/dev/null; then
        return 0
    fi
    log "installing mariadb-server and mariadb-client"
    as_root apt-get update
    # Keep the package's own service from being started by the install (no init system needed).
    as_root env DEBIAN_FRONTEND=noninteractive RUNLEVEL=1 apt-get install -y mariadb-server mariadb-client
}

# The data folder's administrator is the OS user that initialised it (unix_socket login).
ADMIN_USER="$(id -un)"

client() {
    "$CLIENT" --no-defaults --protocol=socket --socket="$SOCKET" -u"$ADMIN_USER" "$@"
}

# Our own server, reached through its socket.
is_up() {
    [ -S "$SOCKET" ] && client -e "SELECT 1" >/dev/null 2>&1
}

# Any server on the port (e.g. one started by db.sh in another checkout) that takes our login.
app_client() {
    "$CLIENT" --no-defaults --protocol=tcp -h127.0.0.1 -P"$PORT" -u"$DB_USER" -p"$DB_PASSWORD" "$@"
}

stop_server() {
    if [ ! -f "$PID_FILE" ]; then
        log "not running (no pid file)"
        return 0
    fi
    local pid
    pid="$(cat "$PID_FILE")"
    if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
        log "stopping server pid $pid"
        kill "$pid"
        for _ in $(seq 1 60); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.5
        done
        if kill -0 "$pid" 2>/dev/null; then
            log "server pid $pid did not stop" >&2
            return 1
        fi
    fi
    rm -f "$PID_FILE"
    log "stopped"
}

if [ "${1:-start}" = "stop" ]; then
    stop_server
    exit 0
fi

install_if_missing
SERVER="$(find_tool mariadbd mysqld)"
CLIENT="$(find_tool mariadb mysql)"
INSTALL_DB="$(find_tool mariadb-install-db mysql_install_db)"

mkdir -p "$DB_DIR"
USER_OPT=()
if [ "$(id -u)" -eq 0 ]; then USER_OPT=(--user=root); fi

if is_up; then
    log "server already running on 127.0.0.1:$PORT"
elif app_client -e "SELECT 1" "$DB_NAME" >/dev/null 2>&1; then
    # Not ours, but it already has the database and the user: only make sure of the schema.
    log "another server answers on 127.0.0.1:$PORT with user $DB_USER; using it"
    app_client "$DB_NAME" <"$SCHEMA"
    log "database $DB_NAME ready (user $DB_USER, jdbc:mariadb://127.0.0.1:$PORT/$DB_NAME)"
    exit 0
else
    if [ ! -d "$DATA_DIR/mysql" ]; then
        log "initialising $DATA_DIR"
        rm -rf "$DATA_DIR"
        mkdir -p "$DATA_DIR"
        "$INSTALL_DB" --no-defaults "${USER_OPT[@]}" --datadir="$DATA_DIR" \
            --auth-root-authentication-method=socket --skip-test-db >"$DB_DIR/install-db.log" 2>&1 \
            || { cat "$DB_DIR/install-db.log" >&2; exit 1; }
    fi
    rm -f "$SOCKET"
    log "starting server on 127.0.0.1:$PORT"
    nohup "$SERVER" --no-defaults "${USER_OPT[@]}" \
        --datadir="$DATA_DIR" --socket="$SOCKET" --pid-file="$PID_FILE" --log-error="$LOG_FILE" \
        --bind-address=127.0.0.1 --port="$PORT" --skip-name-resolve \
        --character-set-server=utf8mb4 --collation-server=utf8mb4_nopad_bin \
        --innodb-buffer-pool-size=128M --max-allowed-packet=256M \
        </dev/null >>"$DB_DIR/mysqld.out" 2>&1 &
    for i in $(seq 1 120); do
        if is_up; then break; fi
        if [ "$i" -eq 120 ]; then
            log "server did not answer within 60 s; see $LOG_FILE" >&2
            tail -n 30 "$LOG_FILE" >&2 || true
            exit 1
        fi
        sleep 0.5
    done
    log "server up"
fi

client <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` CHARACTER SET utf8mb4 COLLATE utf8mb4_nopad_bin;
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
FLUSH PRIVILEGES;
SQL

client "$DB_NAME" <"$SCHEMA"
log "database $DB_NAME ready (user $DB_USER, jdbc:mariadb://127.0.0.1:$PORT/$DB_NAME)"
