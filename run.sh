#!/usr/bin/env bash
# Starts the app in MicroEmulator with the stand-ins it needs, each started when none runs yet:
# the game server and relay (stubs/server, on 8080 and 4444) and BlueCove's emulated Bluetooth
# device manager (on 8090). The app's fixed server hosts reach the stand-in through the JVM's
# proxy setting; the phone's location comes from the system property "location". Each phone id
# has a home of its own under target/, where MicroEmulator keeps its record stores.
#   ./run.sh        the first phone (id A)
#   ./run.sh B      a second phone, with record stores of its own
# Where there is no display: xvfb-run -a ./run.sh
set -e
cd "$(dirname "$0")"
id=${1:-A}
mvn -q compile
cp=$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout):target/classes
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if ! listening 8090; then
  java -cp "$cp" -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties \
    com.intel.bluetooth.emu.EmuServer > /dev/null &
  sleep 2
fi
if ! listening 8080; then
  java -cp "$cp" standin.GameServer --http-port 8080 --relay-port 4444 &
  sleep 1
fi
mkdir -p "target/home-$id"
exec java -Duser.home="$PWD/target/home-$id" -Dbluecove.stack=emulator \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 -Dlocation="54.0 -2.5" -cp "$cp" \
  org.microemu.app.Main --id "$id" --resizableDevice 240 320 \
  --appclasspath target/classes --propertiesjad src/main/jad/MainMidlet.jad org.nordetec.MainMidlet
