#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes onto the class path, resources for aapt) and
# packages src/main's manifest, res and assets with Debian's aapt into the resource apk that
# Robolectric reads. Usage: android.sh <project root> <build directory>
set -euo pipefail
root=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aar/x" "$target/generated-sources/aapt"
res_args=(); packages=org.chromium.content_shell
for scope in main test; do
  [ "$scope" = main ] && dest="$target/classes" || dest="$target/test-classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    x="$target/aar/x/$(basename "$aar" .aar)"
    if [ ! -d "$x" ]; then
      mkdir -p "$x"
      unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$x" 2>/dev/null || [ $? -eq 11 ]
      # aapt v1 does not take <id name="x"/>
      [ -d "$x/res" ] && grep -rl '<id name=' "$x/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'  || true
    fi
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x "META-INF/*" -d "$dest" 2>/dev/null || true
    done
    if [ "$scope" = main ] && [ -s "$x/R.txt" ] && [ -d "$x/res" ]; then
      res_args+=(-S "$x/res")
      packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"
    fi
  done
done
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
out="$target/generated-sources/aapt"
aapt package -f --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I "$fw" -F "$target/app-resources.ap_" -m -J "$out" \
  --custom-package com.alrivik.posRn --extra-packages "$packages"
# The first commit's R.java stays the app's compiled R class.
rm -f "$out/com/alrivik/posRn/R.java"
