#!/bin/sh
# Builds the app and runs its tests inside a network namespace of the project's own, where the PC
# replacement (stubs/pc) listens on 10.77.0.1 and no traffic can leave this machine. Needs root.
set -e
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}"
# Outside the namespace: fetch everything (surefire's JUnit provider with the plugin) and build.
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
ip netns add calnevan 2>/dev/null || true
ip netns exec calnevan ip link set lo up multicast on
ip netns exec calnevan ip addr replace 10.77.0.1/32 dev lo
ip netns exec calnevan mvn -o -B surefire:test "$@"
