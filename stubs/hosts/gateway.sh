#!/usr/bin/env bash
# Stand-in for the home gateway's Redis and its HTTP front: Debian's redis-server and webdis on
# 127.0.0.1, webdis with its own config, neither daemonized. The keys of gateway/seed.txt are
# loaded; the gateway's own software (UDP discovery, commands into state, registration, history)
# is hosts.GatewayResponder, which the tests start in-process.
#
#   stubs/hosts/gateway.sh [COMMAND...]
# starts both, runs COMMAND (e.g. mvn test) and stops them when it ends; with no COMMAND they run
# until interrupted. Ports: -Daladdin.redis.port=N and -Daladdin.webdis.port=N among COMMAND's
# arguments (one command line sets the hosts and the tests), else $GW_REDIS_PORT and
# $GW_WEBDIS_PORT, else 16379 and 7379 (the defaults in pom.xml).
set -u
here="$(cd "$(dirname "$0")" && pwd)"
redis_port="${GW_REDIS_PORT:-16379}"
webdis_port="${GW_WEBDIS_PORT:-7379}"
for a in "$@"; do
  case "$a" in
    -Daladdin.redis.port=*) redis_port="${a#*=}" ;;
    -Daladdin.webdis.port=*) webdis_port="${a#*=}" ;;
  esac
done
run="$(mktemp -d)"
cleanup() {
  [ -n "${webdis_pid:-}" ] && kill "$webdis_pid" 2>/dev/null
  [ -n "${redis_pid:-}" ] && kill "$redis_pid" 2>/dev/null
  wait 2>/dev/null
  rm -rf "$run"
}
trap cleanup EXIT
trap 'exit 130' INT TERM

redis-server --bind 127.0.0.1 --port "$redis_port" --dir "$run" --save '' --appendonly no \
  --daemonize no --logfile "$run/redis.log" --notify-keyspace-events 'K$g' &
redis_pid=$!
cat > "$run/webdis.json" <<JSON
{"redis_host": "127.0.0.1", "redis_port": $redis_port, "redis_auth": null,
 "http_host": "127.0.0.1", "http_port": $webdis_port, "threads": 2, "daemonize": false,
 "database": 0, "verbosity": 3, "logfile": "$run/webdis.log"}
JSON
for _ in $(seq 50); do redis-cli -p "$redis_port" ping >/dev/null 2>&1 && break; sleep 0.1; done
if ! kill -0 "$redis_pid" 2>/dev/null || ! redis-cli -p "$redis_port" ping >/dev/null 2>&1; then
  echo "gateway.sh: redis-server did not start on 127.0.0.1:$redis_port" >&2; cat "$run/redis.log" >&2; exit 1
fi
webdis "$run/webdis.json" &
webdis_pid=$!
for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$webdis_port") 2>/dev/null && break; sleep 0.1; done
if ! kill -0 "$webdis_pid" 2>/dev/null; then
  echo "gateway.sh: webdis did not start on 127.0.0.1:$webdis_port" >&2; cat "$run/webdis.log" >&2; exit 1
fi
# seed: each "key=value" line becomes SET key value (RESP through redis-cli --pipe)
LC_ALL=C awk '/^[^#]/ && index($0, "=") { k = substr($0, 1, index($0, "=") - 1); v = substr($0, index($0, "=") + 1);
  printf "*3\r\n$3\r\nSET\r\n$%d\r\n%s\r\n$%d\r\n%s\r\n", length(k), k, length(v), v }' "$here/gateway/seed.txt" \
  | redis-cli -p "$redis_port" --pipe >/dev/null
echo "gateway hosts: redis-server 127.0.0.1:$redis_port, webdis http://127.0.0.1:$webdis_port" >&2

if [ $# -gt 0 ]; then
  "$@"
  exit $?
fi
wait "$webdis_pid"
