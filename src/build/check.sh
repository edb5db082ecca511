#!/usr/bin/env bash
# Compiles the whole tree with javac into a temporary folder (no Maven, safe to run beside others).
set -u
root=$(cd "$(dirname "$0")/../.." && pwd)
m2=$HOME/.m2/repository
cp=$m2/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
cp=$cp:$(cat "$root/target/jar-compile.txt"):$(cat "$root/target/aar-jars.txt")
out=$(mktemp -d)
find "$root/src/main/java" "$root/stubs" "$root/target/generated-sources/r" -name '*.java' > "$out/files" 2>/dev/null
javac -nowarn -Xmaxerrs 5000 -encoding UTF-8 -d "$out" -cp "$cp" @"$out/files" 2>&1 | grep -v '^Note:'
rm -rf "$out"
