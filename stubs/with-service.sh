#!/usr/bin/env bash
# Runs a command with the stand-in video service (stubs/service) up on 127.0.0.1:8080, then stops it.
cd "$(dirname "$0")/.."
java stubs/service/VideoService.java > "${TMPDIR:-/tmp}/yzvideo-service.log" 2>&1 &
svc=$!
trap 'kill $svc 2>/dev/null; wait $svc 2>/dev/null' EXIT
for i in $(seq 1 150); do
	(exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null && break
	kill -0 $svc 2>/dev/null || { cat "${TMPDIR:-/tmp}/yzvideo-service.log"; exit 1; }
	sleep 0.2
done
"$@"
