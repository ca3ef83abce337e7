#!/bin/bash
# Stands in for the hosted Parse backend the app talks to (ParseHelper): npm parse-server on a
# PostgreSQL cluster of its own, both on loopback only.
#   start.sh PORT DATA_DIR APP_ID CLIENT_KEY
# Installs parse-server (package.json beside this file) into $PARSE_SERVER_HOME once, makes a
# fresh cluster in DATA_DIR, then runs parse-server in the foreground at
# http://127.0.0.1:PORT/parse/ (master key "local-master"). Killing this script (SIGTERM) stops both.
# package.json pins express's "router" at 2.2.0: parse-server's batch route (used by the SDK's
# saveAll) needs that version's Layer API.
set -eu
PORT=$1; DATA=$2; APP_ID=$3; CLIENT_KEY=$4
HERE="$(cd "$(dirname "$0")" && pwd)"
HOME_DIR="${PARSE_SERVER_HOME:-/tmp/valvoza-parse-server}"
mkdir -p "$HOME_DIR"
(
  flock 9  # one install at a time
  if [ ! -x "$HOME_DIR/node_modules/.bin/parse-server" ]; then
    cp "$HERE/package.json" "$HOME_DIR/"
    [ -f "$HERE/package-lock.json" ] && cp "$HERE/package-lock.json" "$HOME_DIR/"
    (cd "$HOME_DIR" && npm install --no-audit --no-fund --loglevel=error >&2)
  fi
) 9>"$HOME_DIR/.install.lock"

PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
AS_PG=""
[ "$(id -u)" = 0 ] && AS_PG="runuser -u postgres --"
mkdir -p "$DATA"; chmod 755 "$DATA"
[ "$(id -u)" = 0 ] && chown postgres "$DATA"
$AS_PG "$PGBIN/initdb" -D "$DATA/pg" -U parse -A trust >/dev/null
PGPORT=$((PORT + 1))
$AS_PG "$PGBIN/pg_ctl" -D "$DATA/pg" -l "$DATA/pg.log" -w \
  -o "-p $PGPORT -k $DATA -c listen_addresses=127.0.0.1 -c fsync=off" start >/dev/null
NODE_PID=""
stop() { [ -n "$NODE_PID" ] && kill "$NODE_PID" 2>/dev/null; $AS_PG "$PGBIN/pg_ctl" -D "$DATA/pg" -m immediate stop >/dev/null 2>&1; }
trap stop EXIT
trap 'exit 143' TERM INT
$AS_PG "$PGBIN/createdb" -h 127.0.0.1 -p $PGPORT -U parse parse

PARSE_SERVER_LOGS_FOLDER="$DATA/logs" "$HOME_DIR/node_modules/.bin/parse-server" --appId "$APP_ID" --clientKey "$CLIENT_KEY" \
  --masterKey local-master --databaseURI "postgres://parse@127.0.0.1:$PGPORT/parse" \
  --port "$PORT" --host 127.0.0.1 --mountPath /parse --serverURL "http://127.0.0.1:$PORT/parse" \
  --allowClientClassCreation true --logLevel error &
NODE_PID=$!
wait $NODE_PID
