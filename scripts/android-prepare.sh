#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test} and compiles the app's and the
# libraries' resources with aapt (v1) into target/resources.ap_ and R.java files.
# Usage: scripts/android-prepare.sh <framework-res.apk>
set -euo pipefail
platform="$1"
t=target
rm -rf "$t/aar/res" "$t/generated-sources/aapt"
mkdir -p "$t/aar/res" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes"

unpack_classes() { # $1 aar, $2 destination directory
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  rm -rf "$tmp"
}

res_args=(); packages=()
for aar in "$t"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$t/classes"
  dir="$t/aar/res/$name"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" != androidx.fragment.ktx ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt v1 does not read <id name="x"/> in values files.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done
for aar in "$t"/aar/test/*.aar; do
  [ -e "$t/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$platform" \
  -S src/main/res "${res_args[@]}" -J "$t/generated-sources/aapt" --extra-packages "$extra" \
  -F "$t/resources.ap_"
# The checked-in R.java is the app's R.
rm -f "$t/generated-sources/aapt/kz/solvador/todo/R.java"
