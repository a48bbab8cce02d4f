#!/usr/bin/env bash
# Starts or stops what the runtime needs on loopback: ZooKeeper 3.5, the Kafka 2.0 broker (both from the Maven jars)
# and the service registry stand-in (stubs/). Their data, logs and pids go to $RUN_DIR.
# usage: scripts/platform.sh start|stop      (build first: mvn -q package -DskipTests)
# settings (environment): RUN_DIR (run), ZK_PORT (2181), KAFKA_PORT (9092), REGISTRY_PORT (9090),
#                         PROJECTS (sales,support), ES_URL (unset: no log shipping)
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
run=${RUN_DIR:-$top/run}
zk_port=${ZK_PORT:-2181}; kafka_port=${KAFKA_PORT:-9092}; registry_port=${REGISTRY_PORT:-9090}
cp="$top/target/classes:$(cat "$top/target/classpath.txt")"

wait_port() { # port name
    for _ in $(seq 1 60); do
        (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
        sleep 1
    done
    echo "$2 did not start: see $run/$2.log" >&2; return 1
}

case "${1:-}" in
start)
    mkdir -p "$run"
    printf 'clientPort=%s\nclientPortAddress=127.0.0.1\ndataDir=%s/zookeeper\nadmin.enableServer=false\n' \
        "$zk_port" "$run" > "$run/zoo.cfg"
    printf 'broker.id=0\nlisteners=PLAINTEXT://127.0.0.1:%s\nzookeeper.connect=127.0.0.1:%s\nlog.dirs=%s/kafka\noffsets.topic.replication.factor=1\ngroup.initial.rebalance.delay.ms=0\n' \
        "$kafka_port" "$zk_port" "$run" > "$run/server.properties"
    java -Dzookeeper.jmx.log4j.disable=true -cp "$cp" org.apache.zookeeper.server.ZooKeeperServerMain "$run/zoo.cfg" \
        > "$run/zookeeper.log" 2>&1 & echo $! > "$run/zookeeper.pid"
    wait_port "$zk_port" zookeeper
    java -cp "$cp" kafka.Kafka "$run/server.properties" > "$run/kafka.log" 2>&1 & echo $! > "$run/kafka.pid"
    wait_port "$kafka_port" kafka
    java -cp "$cp" com.fenranor.stubs.registry.RegistryStandIn registry.port="$registry_port" \
        cfx.kafka.servers="127.0.0.1:$kafka_port" cfx.zookeeper.connect="127.0.0.1:$zk_port" \
        registry.projects="${PROJECTS:-sales,support}" ${ES_URL:+cfx.logging.es.url=$ES_URL} \
        > "$run/registry.log" 2>&1 & echo $! > "$run/registry.pid"
    wait_port "$registry_port" registry
    echo "ZooKeeper 127.0.0.1:$zk_port, Kafka 127.0.0.1:$kafka_port, registry http://127.0.0.1:$registry_port (logs in $run)"
    ;;
stop)
    for p in registry kafka zookeeper; do
        if [ -f "$run/$p.pid" ]; then
            pid=$(cat "$run/$p.pid"); kill "$pid" 2>/dev/null || true
            for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
            rm -f "$run/$p.pid"
        fi
    done
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
