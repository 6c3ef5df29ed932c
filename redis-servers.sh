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
start 6391 --requirepass ipu-secret
start 6392
printf 'sentinel monitor ipu-master 127.0.0.1 6392 1\n' > "$dir/sentinel.conf"
start 26392 "$dir/sentinel.conf" --sentinel
for port in 7001 7002 7003; do
	start $port --cluster-enabled yes --cluster-config-file nodes.conf
done
redis-cli --cluster create 127.0.0.1:7001 127.0.0.1:7002 127.0.0.1:7003 --cluster-replicas 0 --cluster-yes >"$dir/cluster.log" 2>&1
for port in 7001 7002 7003; do
	for _ in $(seq 100); do
		redis-cli -p $port cluster info | grep -q cluster_state:ok && break
		sleep 0.1
	done
	redis-cli -p $port cluster info | grep -q cluster_state:ok || { echo "cluster did not form" >&2; cat "$dir/cluster.log" >&2; exit 1; }
done
"$@"
