#!/usr/bin/env bash
# Starts Ryl in MicroEmulator's window on the current DISPLAY (builds first if needed).
# Extra arguments go to MicroEmulator, e.g. --rms memory. Quitting the game closes the window.
set -e
cd "$(dirname "$0")"
if [ ! -f target/ryl.jar ] || [ -n "$(find src stubs pom.xml -newer target/ryl.jar -type f | head -1)" ]; then
    mvn -q package -DskipTests
fi
EMU="${M2_REPO:-$HOME/.m2/repository}/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
# Ryl builds its canvas before MicroEmulator knows the MIDlet, so the images that the
# canvas loads are looked up through java.lang.Class: let java.base see src/main/resources.
exec java --patch-module java.base=src/main/resources --add-opens java.base/res=ALL-UNNAMED \
    -cp "$EMU:target/stubs:target/ryl.jar" org.microemu.app.Main \
    --device org/microemu/device/default/ryl.xml --quit "$@" game.Ryl
