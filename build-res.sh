#!/bin/bash
# Unpacks each AAR dependency's classes into target/classes and compiles all resources with aapt.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res=() pkgs=()
for aar in target/aar/*.aar; do
  d=target/aar/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$aar")")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -rf target/classes/META-INF
extra=$(IFS=:; echo "com.obmevio.android:${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" ${extra:+--extra-packages $extra} -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
# The app keeps its own hand-written Manifest class for the permission that the manifest declares.
rm -f target/generated-sources/r/com/obmevio/ttl/hk/and/Manifest.java
