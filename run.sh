#!/usr/bin/env bash
# Builds the widget and starts it: the server stand-in on stubs/data/sample.json (port 80), the
# MicroEmulator window (240x320 device) with KxHSMIDlet, and the console on standard input.
# Without a display: xvfb-run ./run.sh
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Djdk.net.hosts.file=stubs/hosts -Dkx.gateway=127.0.0.1:80 \
  -cp "target/classes:$(cat target/classpath.txt)" kxhost.Run "${1:-stubs/data/sample.json}" \
  --device org/microemu/device/large/device.xml --appclassloader system \
  --impl org.microemu.cldc.file.FileSystem --quit com.sonyericsson.kx.KxHSMIDlet
