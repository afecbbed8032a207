#!/usr/bin/env bash
# Stand-in directory server: stops the slapd this script started before, loads the sample LDIF of
# stubs/ afresh into .slapd/ and starts slapd on ldap://127.0.0.1:389/ (see stubs/hosts).
# "bash stubs/directory.sh stop" only stops it.
set -eu
cd "$(dirname "$0")/.."
if [ -f .slapd/slapd.pid ]; then
	pid=$(cat .slapd/slapd.pid)
	kill "$pid" 2>/dev/null || true
	while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
fi
[ "${1:-}" = stop ] && exit 0
rm -rf .slapd
mkdir -p .slapd/internal .slapd/corp .slapd/osc
n=0
for db in internal corp osc; do
	n=$((n + 1))
	/usr/sbin/slapadd -q -f stubs/slapd.conf -n $n -l stubs/$db.ldif
done
/usr/sbin/slapd -f stubs/slapd.conf -h ldap://127.0.0.1:389/
for i in $(seq 100); do
	(exec 3<>/dev/tcp/127.0.0.1/389) 2>/dev/null && exit 0
	sleep 0.1
done
echo "slapd does not answer on 127.0.0.1:389" >&2
exit 1
