#!/usr/bin/env bash
# Stand-in for the home Wi-Fi: a network namespace (the PC's side) joined to this machine (the
# phone's side) by a veth pair on a private /24. The PC stand-in runs inside the namespace.
# Usage: stubs/homewifi.sh up|down   (as root; PHONE_ADDRESS and PC_ADDRESS may be set, as a.b.c.d/24)
set -eu
NS=silapc
PHONE=${PHONE_ADDRESS:-10.203.77.1/24}
PC=${PC_ADDRESS:-10.203.77.2/24}
case "${1:-}" in
  up)
    ip netns list | grep -qw "$NS" && exit 0
    ip netns add "$NS"
    ip link add silaphone type veth peer name silapcnet
    ip link set silapcnet netns "$NS"
    ip addr add "$PHONE" dev silaphone
    ip link set silaphone up
    ip netns exec "$NS" ip addr add "$PC" dev silapcnet
    ip netns exec "$NS" ip link set silapcnet up
    ip netns exec "$NS" ip link set lo up
    ;;
  down)
    ip link del silaphone 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
    ;;
  *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
