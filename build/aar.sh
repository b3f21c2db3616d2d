#!/usr/bin/env bash
# Called by Maven (generate-sources) with the project's AAR files: unpacks them, puts their
# classes in target/classes and compiles all Android resources with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and the libraries' R classes.
set -euo pipefail
t=$PWD/target cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/lstar/res/values"
res=()
for a in "$@"; do
  d=$t/aar/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ]; then
    # aapt1 knows no <id> tag in values files
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
# android:lStar (API 31) is missing from Debian's framework-res (API 29): a tiny framework
# package that holds only that attribute, at its real id
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$t/lstar/AndroidManifest.xml"
cat > "$t/lstar/res/values/attrs.xml" <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar.apk" \
  -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --custom-package com.getcapacitor.android \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.activity:androidx.fragment:androidx.coordinatorlayout:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.base:com.google.android.gms.common
