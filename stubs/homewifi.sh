#!/usr/bin/env bash
# Stand-in for the home Wi-Fi: a network namespace (the PC's side) joined to this machine (the
# phone's side) by a veth pair on a private /24. The PC stand-in runs inside the namespace.
# Stand-in for the internet between the phone and the PC: a second veth pair into the same
# namespace, on a documentation range that the app's LAN rules treat as not home.
# Usage: stubs/homewifi.sh up|down   (as root; PHONE_ADDRESS, PC_ADDRESS, PHONE_INTERNET and
# PC_INTERNET may be set, as a.b.c.d/24)
set -eu
NS=silapc
PHONE=${PHONE_ADDRESS:-10.203.77.1/24}
PC=${PC_ADDRESS:-10.203.77.2/24}
PHONE_NET=${PHONE_INTERNET:-198.51.100.1/24}
PC_NET=${PC_INTERNET:-198.51.100.2/24}
# Joins this machine's interface $1 to the namespace's $2, holding $3 here and $4 there.
pair() {
  ip link add "$1" type veth peer name "$2"
  ip link set "$2" netns "$NS"
  ip addr add "$3" dev "$1"
  ip link set "$1" up
  ip netns exec "$NS" ip addr add "$4" dev "$2"
  ip netns exec "$NS" ip link set "$2" up
}
case "${1:-}" in
  up)
    if ! ip netns list | grep -qw "$NS"; then
      ip netns add "$NS"
      ip netns exec "$NS" ip link set lo up
      pair silaphone silapcnet "$PHONE" "$PC"
    fi
    ip link show silainet >/dev/null 2>&1 || pair silainet silapcinet "$PHONE_NET" "$PC_NET"
    ;;
  down)
    ip link del silaphone 2>/dev/null || true
    ip link del silainet 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
    ;;
  *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
