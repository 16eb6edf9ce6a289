#!/bin/bash
# Builds the MIDlet, starts the card-service stand-in on stubs/data (or the data folder given) and
# opens the MIDlet's JAD in MicroEmulator's window, as a phone does. PORT sets the service's port.
set -e
cd "$(dirname "$0")"
port=${PORT:-8377}
mvn -q -B package -DskipTests -Dcard.port="$port"
mvn -q -B dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/classpath
java -cp target/greeting-cards-stubs.jar cardservice.CardService "${1:-stubs/data}" "$port" &
trap 'kill $!' EXIT
java -Dfile.encoding=UTF-8 -cp "$(cat target/classpath):target/greeting-cards-stubs.jar" \
    org.microemu.app.Main target/greeting-cards.jad
