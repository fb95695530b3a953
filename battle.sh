#!/bin/sh
# Builds the robot and runs battle/GrubbmTeam.battle in Debian's Robocode, headless unless
# --window is given. Robocode's working files and the results go to target/robocode.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mkdir -p target/robocode/config
echo "robocode.options.development.path=$PWD/target/classes:/usr/share/games/robocode/robots" > target/robocode/config/robocode.properties
display=-nodisplay
[ "$1" = "--window" ] && display=
java --add-opens java.base/sun.net.www.protocol.jar=ALL-UNNAMED -DWORKINGDIRECTORY="$PWD/target/robocode" \
    -cp /usr/share/java/robocode.jar robocode.Robocode -battle battle/GrubbmTeam.battle $display -nosound \
    -results target/robocode/results.txt
cat target/robocode/results.txt
