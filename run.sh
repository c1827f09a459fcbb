#!/usr/bin/env bash
# The app's commands (see README.md):
#   ./run.sh test     builds the app and runs all tests
#   ./run.sh start    starts the app as its host does and prints what the first screen shows
#   ./run.sh server   starts the app's server stand-in alone (port 8080, or the given one)
#   ./run.sh youtube  starts the YouTube Data API stand-in alone (port 8081, or the given one)
#   ./run.sh setup    installs the Debian packages the build needs
set -euo pipefail
cd "$(dirname "$0")"

setup() {
    if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v rabbitmq-server >/dev/null \
            || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
        local sudo=""
        [ "$(id -u)" = 0 ] || sudo=sudo
        $sudo apt-get update -qq
        DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq aapt android-framework-res unzip rabbitmq-server >/dev/null
    fi
}

rabbitmq() {
    if ! rabbitmqctl status >/dev/null 2>&1; then
        rabbitmq-server -detached
        for _ in $(seq 1 60); do
            rabbitmqctl await_startup >/dev/null 2>&1 && return
            sleep 1
        done
        echo "RabbitMQ did not start" >&2
        exit 1
    fi
}

case "${1:-}" in
    setup) setup ;;
    test) rabbitmq; mvn -B test ;;
    start) rabbitmq; mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false ;;
    server) rabbitmq; mvn -q -B test-compile exec:java -Dexec.mainClass=standin.ApiServer -Dexec.classpathScope=test -Dexec.args="${2:-8080}" ;;
    youtube) mvn -q -B test-compile exec:java -Dexec.mainClass=standin.YouTubeApiServer -Dexec.classpathScope=test -Dexec.args="${2:-8081}" ;;
    *) sed -n '2,7p' "$0"; exit 2 ;;
esac
