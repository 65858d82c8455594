#!/bin/bash
# The servers the app talks to, all on 127.0.0.1:
#   PostgreSQL (Debian's package), the real Parse server on it (port 1337, /parse),
#   and the game web API stand-in stubs/GameServer.java (port 8088), when that file exists.
# Usage: bash stubs/servers.sh install|start|stop   (start and stop may be repeated)
set -e
cd "$(dirname "$0")/.."
ROOT=$PWD
LOGS=$ROOT/target/servers
PARSE_DIR=$ROOT/stubs/parse
# Equal to R.string.parse_app_id / parse_client_key in src/main/res/values.
APP_ID=trivialAppId CLIENT_KEY=trivialClientKey MASTER_KEY=trivialMasterKey
PARSE_PORT=1337 GAME_PORT=8088
DB_URI=postgres://trivial:trivial@127.0.0.1:5432/trivial

install() {
  local missing=()
  for p in postgresql sqlite3 aapt android-framework-res; do
    dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
  done
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
  fi
  [ -d "$PARSE_DIR/node_modules" ] || (cd "$PARSE_DIR" && npm ci --no-audit --no-fund)
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
parse_ok() { curl -sf "http://127.0.0.1:$PARSE_PORT/parse/health" | grep -q '"ok"'; }

# wait_for NAME CHECK...: up to 60 s
wait_for() {
  local name=$1; shift
  for _ in $(seq 60); do "$@" && return 0; sleep 1; done
  echo "$name did not start; see $LOGS" >&2; return 1
}

# launch NAME COMMAND...: runs it detached, log in $LOGS/NAME.log, pid in $LOGS/NAME.pid
launch() {
  local name=$1; shift
  setsid nohup "$@" >"$LOGS/$name.log" 2>&1 </dev/null &
  echo $! >"$LOGS/$name.pid"
}

start() {
  mkdir -p "$LOGS"
  port_open 5432 || service postgresql start
  wait_for postgresql port_open 5432
  local psql=(runuser -u postgres -- psql -qtA)
  [ "$("${psql[@]}" -c "SELECT 1 FROM pg_roles WHERE rolname='trivial'")" = 1 ] ||
    "${psql[@]}" -c "CREATE ROLE trivial LOGIN PASSWORD 'trivial'"
  [ "$("${psql[@]}" -c "SELECT 1 FROM pg_database WHERE datname='trivial'")" = 1 ] ||
    "${psql[@]}" -c "CREATE DATABASE trivial OWNER trivial"

  # Run in $LOGS: parse-server writes ./logs in its working directory.
  parse_ok || port_open $PARSE_PORT || (cd "$LOGS" && launch parse node "$PARSE_DIR/node_modules/parse-server/bin/parse-server" \
    --appId $APP_ID --clientKey $CLIENT_KEY --masterKey $MASTER_KEY --databaseURI $DB_URI \
    --host 127.0.0.1 --port $PARSE_PORT --mountPath /parse \
    --serverURL http://127.0.0.1:$PARSE_PORT/parse --allowClientClassCreation true)
  wait_for parse-server parse_ok

  # Second server: the game web API stand-in.
  if [ -f stubs/GameServer.java ]; then
    port_open $GAME_PORT || launch game java stubs/GameServer.java $GAME_PORT
    wait_for GameServer port_open $GAME_PORT
  fi
}

stop() {
  for name in game parse; do
    [ -f "$LOGS/$name.pid" ] || continue
    kill -- "-$(cat "$LOGS/$name.pid")" 2>/dev/null || true
    rm -f "$LOGS/$name.pid"
  done
  service postgresql stop >/dev/null || true
}

case "$1" in
  install|start|stop) "$1" ;;
  *) echo "usage: $0 install|start|stop" >&2; exit 2 ;;
esac
