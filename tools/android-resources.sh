#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes
# on the class path, and has Debian's aapt make R.java and the resource apk that Robolectric loads.
set -euo pipefail
target=$1 capacitor=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar
rm -rf "$work/unpacked" "$target/assets"
mkdir -p "$work/unpacked" "$target/assets" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resources=() packages=com.getcapacitor.android
for aar in "$work"/*/*.aar; do
  dir=$work/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$target/classes
  [ "$(basename "$(dirname "$aar")")" = test ] && out=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ]; then
    # aapt (v1) reads only the long form of an id declaration.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

# Build-only stand-in: framework-res here is API 29 and lacks android:attr/lStar (API 31), which
# androidx.core's resources use; this tiny package declares it under its real id.
stub=$work/lstar
mkdir -p "$stub/res/values"
echo '<manifest package="android"/>' > "$stub/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$stub/res/values/attrs.xml"
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub.apk"

# App and Capacitor assets go into one folder for -A. aapt warns about the stub's id on every
# lookup, so its log is shown only when it fails.
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -I "$stub.apk" \
  -S src/main/res -S "$capacitor/res" "${resources[@]}" -A "$target/assets" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_" > "$work/aapt.log" 2>&1 || { cat "$work/aapt.log"; exit 1; }

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=co.fenlario.people
PROPS
