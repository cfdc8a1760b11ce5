#!/usr/bin/env bash
# Starts one stand-in host (bungee, velocity, paper, or network = BungeeCord + one Paper backend) with the
# plugin jar, MariaDB and the GarnoTia API stand-in; its console reads lines from this terminal.
set -euo pipefail
cd "$(dirname "$0")/.."
case "${1:-}" in
	bungee) MAIN=standin.bungee.BungeeStandIn ;;
	velocity) MAIN=standin.velocity.VelocityStandIn ;;
	paper) MAIN=standin.paper.PaperStandIn ;;
	network) MAIN=standin.network.NetworkStandIn ;;
	*) echo "usage: $0 bungee|velocity|paper|network" >&2; exit 1 ;;
esac
scripts/mariadb.sh
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -pl stubs -Dmdep.outputFile=target/classpath.txt
exec java ${JAVA_OPTS:-} -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" "$MAIN" plugin/target/gsauth-1.0.0.jar "run/$1"
