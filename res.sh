#!/usr/bin/env bash
# Called by Maven (initialize): unpacks the AARs that pom.xml copied into $1/aar and $1/test-aar,
# puts their classes into $1/classes and $1/test-classes, runs Debian's aapt for R and the resource
# package, and tells Robolectric where both are.
set -e
t=$1; root=$(pwd); res=(-S src/main/res); pkgs=()
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for a in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
  d=${a%.aar}; unzip -o -q "$a" -d "$d"
  case $a in */test-aar/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -o -q "$d/classes.jar" -d "$out"
  [ "$out" = "$t/classes" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.sm.carindicators\n' \
  "$t/resources.ap_" "$root/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
