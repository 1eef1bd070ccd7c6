#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the main (or test) class path,
# and links src/main/res with the AARs' resources through Debian's aapt, writing R into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/x" && mkdir -p "$t/aar/x" "$t/classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/main/*.aar; do
  d="$t/aar/x/$(basename "$aar" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$OLDPWD/$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$t/classes/META-INF"
# Test-only AARs (androidx.test): their classes go to the test class path.
mkdir -p "$t/test-classes"
for aar in "$t"/aar/test/*.aar; do
  [ -e "$t/aar/main/$(basename "$aar")" ] && continue
  d="$t/aar/x/test-$(basename "$aar" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
  [ -f "$d/classes.jar" ] && (cd "$t/test-classes" && jar xf "$OLDPWD/$d/classes.jar")
done
rm -rf "$t/test-classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
