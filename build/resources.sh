#!/usr/bin/env bash
# What Android's build does for the app, from the AARs that Maven copied into target/aar:
# their classes onto the class path, one aapt run over all resources (the R classes and
# target/resources.ap_), and the config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
rm -rf "$t/res" && mkdir "$t/res"
res=(-S src/main/res -S "$cap/res")
for f in "$t"/aar/*.aar; do
  a=${f%.aar}/
  rm -rf "$a" && unzip -qo "$f" -d "$a"
  for j in "$a"classes.jar "$a"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  [ -d "$a"res ] || continue
  n=$(basename "$a")
  cp -r "$a"res "$t/res/$n"
  # aapt 1 rejects <id name="x"/> in values.
  find "$t/res/$n" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$t/res/$n")
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t"/aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I "$t/aapt/android-all.jar" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --custom-package com.evdetia.personalvault --extra-packages "$packages:com.getcapacitor.android"
# The app's own R.java is the one in src/main/java.
rm "$t/generated-sources/r/com/evdetia/personalvault/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_custom_package=com.evdetia.personalvault
PROPS
# Update APKs of this package for runs and tests: target/update-CODE.apk.
for v in 11:1.8.2 12:1.9.0; do
  u=$t/update-${v%:*}
  mkdir -p "$u"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.evdetia.personalvault.paid" android:versionCode="%s" android:versionName="%s"/>\n' \
    "${v%:*}" "${v#*:}" > "$u/AndroidManifest.xml"
  aapt package -f -M "$u/AndroidManifest.xml" -I "$t/aapt/android-all.jar" -F "$u.apk"
done
