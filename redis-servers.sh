#!/usr/bin/env bash
# Starts, on 127.0.0.1, the Redis servers that src/main/resources/ipu-cache.properties names, runs the
# command given, then stops the servers by pid. Usage: bash redis-servers.sh mvn -B test
set -u
dir=$(mktemp -d)
pids=()
stop() {
	for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; done
	for pid in "${pids[@]}"; do wait "$pid" 2>/dev/null; done
	rm -rf "$dir"
}
trap stop EXIT
start() { # port, then more redis-server arguments
	local port=$1
	shift
	mkdir -p "$dir/$port"
	redis-server "$@" --port "$port" --bind 127.0.0.1 --dir "$dir/$port" --save '' --logfile "$dir/$port.log" &
	pids+=($!)
	for _ in $(seq 50); do
		redis-cli -p "$port" ping 2>&1 | grep -qE 'PONG|NOAUTH' && return 0
		sleep 0.1
	done
	echo "redis on port $port did not start" >&2
	cat "$dir/$port.log" >&2
	exit 1
}
start 6390
"$@"
