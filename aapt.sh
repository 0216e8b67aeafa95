#!/usr/bin/env bash
# Run by pom.xml: fetches Capacitor, unpacks the AARs, builds the resources with aapt for Robolectric.
set -e
shopt -s nullglob
[ -d node_modules/@capacitor/android ] || npm install
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
mkdir -p target/r target/classes/com/android/tools
for aar in $(sed -n 's/.*:aar=//p' target/aars); do
  d=target/$(basename $aar)
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do unzip -qo $jar -d target/classes; done
  [ -d $d/res ] || continue
  # aapt v1 takes ids only as items; API 29 has no android:lStar.
  [ ! -f $d/res/values/values.xml ] || sed -i 's/<id name=/<item type="id" name=/; s/name="android:lStar"/format="float" name="android_lStar"/' $d/res/values/values.xml
  res+=(-S $d/res)
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -A $cap/assets -J target/r -F target/app.ap_ --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.ap_" > target/classes/com/android/tools/test_config.properties
