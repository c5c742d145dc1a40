#!/usr/bin/env bash
# Stand-in for the home gateway's Redis: Debian's redis-server on 127.0.0.1, not daemonized, with
# the keys of gateway/seed.txt loaded. The gateway's HTTP front (hosts.WebdisFront) and its own
# software (UDP discovery, commands into state, registration, history, hosts.GatewayResponder) are
# started in-process by the tests, on -Daladdin.webdis.port.
#
#   stubs/hosts/gateway.sh [COMMAND...]
# starts it, runs COMMAND (e.g. mvn test) and stops it when that ends; with no COMMAND it runs
# until interrupted. Port: -Daladdin.redis.port=N among COMMAND's arguments (one command line sets
# the host and the tests), else $GW_REDIS_PORT, else 16379 (the default in pom.xml).
set -u
here="$(cd "$(dirname "$0")" && pwd)"
redis_port="${GW_REDIS_PORT:-16379}"
for a in "$@"; do
  case "$a" in
    -Daladdin.redis.port=*) redis_port="${a#*=}" ;;
  esac
done
run="$(mktemp -d)"
cleanup() {
  [ -n "${redis_pid:-}" ] && kill "$redis_pid" 2>/dev/null
  wait 2>/dev/null
  rm -rf "$run"
}
trap cleanup EXIT
trap 'exit 130' INT TERM

redis-server --bind 127.0.0.1 --port "$redis_port" --dir "$run" --save '' --appendonly no \
  --daemonize no --logfile "$run/redis.log" --notify-keyspace-events 'K$g' &
redis_pid=$!
for _ in $(seq 50); do redis-cli -p "$redis_port" ping >/dev/null 2>&1 && break; sleep 0.1; done
if ! kill -0 "$redis_pid" 2>/dev/null || ! redis-cli -p "$redis_port" ping >/dev/null 2>&1; then
  echo "gateway.sh: redis-server did not start on 127.0.0.1:$redis_port" >&2; cat "$run/redis.log" >&2; exit 1
fi
# seed: each "key=value" line becomes SET key value (RESP through redis-cli --pipe)
LC_ALL=C awk '/^[^#]/ && index($0, "=") { k = substr($0, 1, index($0, "=") - 1); v = substr($0, index($0, "=") + 1);
  printf "*3\r\n$3\r\nSET\r\n$%d\r\n%s\r\n$%d\r\n%s\r\n", length(k), k, length(v), v }' "$here/gateway/seed.txt" \
  | redis-cli -p "$redis_port" --pipe >/dev/null
echo "gateway hosts: redis-server 127.0.0.1:$redis_port" >&2

if [ $# -gt 0 ]; then
  "$@"
  exit $?
fi
wait "$redis_pid"
