#!/usr/bin/env bash
# Run by Maven after it has copied the androidx aars to target/aars. Unpacks their classes into
# target/classes, then packs the app's res and assets with Capacitor's and the aars' through
# Debian's aapt into target/app.ap_ (read by Robolectric) and writes every package's R class.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
work=target/android
rm -rf "$work" target/generated-sources/r
mkdir -p "$work/assets" "$work/aar" target/classes target/generated-sources/r
resources=(-S src/main/res)
packages=()

# aapt 10 knows API 29 only, so a library's res is copied without folders for API 31 and above,
# with aapt2's short form of ids written out, and core's android:lStar (API 31) as a local attr.
add_library_res() {
  local copy="$work/res/$2"
  mkdir -p "$copy"
  for folder in "$1"/*/; do
    [[ $(basename "$folder") =~ -v(3[1-9]|[4-9][0-9]) ]] || cp -r "$folder" "$copy/"
  done
  find "$copy" -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
  resources+=(-S "$copy")
}

for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unpacked="$work/aar/$name"
  unzip -qo "$aar" -d "$unpacked"
  for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml")")
  [ -d "$unpacked/res" ] && add_library_res "$unpacked/res" "$name"
done
add_library_res "$capacitor/res" capacitor
cp -r src/main/assets/. "$capacitor/assets/." "$work/assets/"

aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -A "$work/assets" \
  -F target/app.ap_ -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
