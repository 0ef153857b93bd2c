#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars: puts each AAR's classes
# on the class path (target/classes), links the AARs', Capacitor's and the app's resources with
# Debian's aapt2 into the APK that Robolectric loads, and generates their R classes.
# Usage: tools/resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cap=$1
t=target
work=$t/aapt2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$t/generated-sources/aapt2"
mkdir -p "$work/compiled" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt2"

res_args=() packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aars/$name
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/compiled/$name.zip"
    res_args+=(-R "$work/compiled/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir "$cap/res" -o "$work/compiled/capacitor.zip"
aapt2 compile --dir src/main/res -o "$work/compiled/app.zip"

# API 29's framework-res.apk lacks android:lStar, which androidx.core reads: stubs/lstar declares it.
aapt2 compile --dir stubs/lstar/res -o "$work/compiled/lstar.zip"
aapt2 link -x -o "$work/lstar.apk" -I "$framework" --manifest stubs/lstar/AndroidManifest.xml \
  "$work/compiled/lstar.zip"

# aapt2 at API 29 does not know foregroundServiceType="microphone" (API 30); Robolectric reads the
# real manifest.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
aapt2 link -o "$work/resources.ap_" -I "$framework" -I "$work/lstar.apk" \
  --manifest "$work/AndroidManifest.xml" --auto-add-overlay --non-final-ids \
  -A "$cap/assets" -A src/main/assets \
  --java "$t/generated-sources/aapt2" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${res_args[@]}" -R "$work/compiled/capacitor.zip" -R "$work/compiled/app.zip"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$work/resources.ap_
android_custom_package=com.selnelix.moto
PROPS
