#!/usr/bin/env bash
# Builds stubs/native/sound.c (the "sound" JNI library of SoundMp3, over Debian's libmp3lame) into
# target/native/libsound.so, which the tests and the start load from java.library.path.
set -euo pipefail
base=${1:?usage: native.sh PROJECT_BASEDIR}
[ -f /usr/include/lame/lame.h ] || { echo "lame.h missing: apt-get install -y libmp3lame-dev" >&2; exit 1; }
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$base/target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$base/stubs/native/sound.c" -lmp3lame -o "$base/target/native/libsound.so"
