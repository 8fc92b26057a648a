#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes the R classes and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
unpack() { # aar-dir classes-dest
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$2" -x 'META-INF/*' '*/R.class' '*/R$*.class' || [ $? -eq 11 ]
    done
  done
}
unpack $T/aar-files/main $T/classes
unpack $T/aar-files/test $T/test-classes
res=() pkgs=()
for d in $(ls -d $T/aar/*/ | sort); do
  case "$d" in *androidx.test*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != com.matsuemulator.psxlite ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
