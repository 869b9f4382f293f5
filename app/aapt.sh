#!/bin/bash
# R for the app and for each library that reads its own R, and the resource APK Robolectric loads,
# from Debian's aapt. Run from app/ after android-libs has unpacked the AARs.
set -euo pipefail
cap=../node_modules/@capacitor/android/capacitor/src/main
libs=../android-libs/target/aar
rm -rf target/generated-sources/r target/assets
mkdir -p target/generated-sources/r target/assets target/framework
# The framework's table and manifest from API 33's android-all (see the pom) as aapt's -I.
(cd target/framework && jar xf ../android-all-13.jar resources.arsc AndroidManifest.xml &&
  jar --create --no-compress --no-manifest --file ../framework-res.apk resources.arsc AndroidManifest.xml)
cp -r ../src/main/assets/. "$cap"/assets/. target/assets/
res=(-S ../src/main/res -S "$cap/res")
for d in "$libs"/*/res; do [[ -n $(ls -A "$d") ]] && res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I target/framework-res.apk "${res[@]}" -A target/assets -J target/generated-sources/r \
  --extra-packages "com.getcapacitor.android:com.capacitorjs.plugins.pushnotifications:$(cat "$libs/packages")" \
  -F target/resources.ap_
