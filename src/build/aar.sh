#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each resolved AAR, put its classes into target/classes
# (test-only AARs into target/test-classes), and run aapt on the app's res with the AARs' res to make R
# (package app.eagle and each AAR's package) and the resource apk that Robolectric loads.
set -euo pipefail
target=$1 frameworkres=$2
base=$(dirname "$target")
aars=$target/aar gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"
tr ':' '\n' < "$target/aar-compile.txt" | grep . > "$aars/compile.list" || true
tr ':' '\n' < "$target/aar-test.txt" | grep . > "$aars/test.list" || true
resargs=() pkgs=()
n=0
while read -r aar; do
  n=$((n + 1)); dir=$aars/$n
  out=$target/classes
  grep -qxF "$aar" "$aars/compile.list" || out=$target/test-classes
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/*" -d "$out" || [ $? = 11 ]; }
    done
    touch "$dir/.done"
  fi
  [ "$out" = "$target/classes" ] || continue
  case "$aar" in */androidx/*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < "$aars/test.list"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$frameworkres" \
  -S "$base/src/main/res" "${resargs[@]}" --custom-package app.eagle --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
