#!/usr/bin/env bash
# Stand-in LAN, as root: stubs/lan.sh CMD [ARG...]
# Makes network namespaces joined by a bridge: drarolin-pc (10.77.0.10), where CMD runs with
# stubs/ first on PATH, and two devices, each running stubs/device.java:
#   drarolin-dev1  10.77.0.11  host dev-alpha  group lab
#   drarolin-dev2  10.77.0.12  host dev-beta   group office
# The subnet exists only inside these namespaces and the PC's only route leads onto the bridge,
# so a broadcast to 255.255.255.255 reaches the two devices and nothing else. Everything is
# removed when CMD ends, and at the start what a killed run left.
set -u
stubs=$(cd "$(dirname "$0")" && pwd)

cleanup() {
    for ns in pc dev1 dev2 lan; do
        ip netns pids drarolin-$ns 2>/dev/null | xargs -r kill 2>/dev/null
        ip netns del drarolin-$ns 2>/dev/null
    done
    return 0
}

# host NAME ADDRESS: a namespace with eth0 at ADDRESS/24, its other end on the bridge.
host() {
    ip netns add drarolin-$1
    ip link add eth0 netns drarolin-$1 type veth peer name $1 netns drarolin-lan
    ip -n drarolin-lan link set $1 master br0 up
    ip -n drarolin-$1 addr add $2/24 dev eth0
    ip -n drarolin-$1 link set lo up
    ip -n drarolin-$1 link set eth0 up
}

cleanup
trap cleanup EXIT
trap 'exit 130' INT TERM
set -e

ip netns add drarolin-lan
ip -n drarolin-lan link add br0 type bridge
ip -n drarolin-lan link set br0 up
host pc 10.77.0.10
host dev1 10.77.0.11
host dev2 10.77.0.12
ip -n drarolin-pc route add default dev eth0

ip netns exec drarolin-dev1 java "$stubs/device.java" dev-alpha lab &
ip netns exec drarolin-dev2 java "$stubs/device.java" dev-beta office &

# Wait until both devices listen on UDP port 14675.
for dev in dev1 dev2; do
    for try in $(seq 60); do
        [ -n "$(ip netns exec drarolin-$dev ss -Hulnp 'sport = :14675')" ] && break
        [ "$try" = 60 ] && { echo "lan.sh: $dev does not listen" >&2; exit 1; }
        sleep 0.5
    done
done

set +e
ip netns exec drarolin-pc env PATH="$stubs:$PATH" "$@"
