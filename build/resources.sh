#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs Maven fetched, puts their classes on the class
# path (main AARs in classes/, test-only AARs in aar-test-classes/, which surefire adds), and links the
# app's resources with the libraries' using Debian's aapt against framework-res.apk. It writes R.java for
# the app and for every library package with resources, the resources apk, and the test_config.properties
# that Robolectric's default (binary) resource mode reads from the class path.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
framework=$2
x=$out/aar-x
mkdir -p "$x" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() { # aar, classes destination
  local d=$x/$(basename "$1" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
    touch "$d/.done"
  fi
}

res=(); packages=()
for aar in "$out"/aars/main/*.aar; do
  unpack "$aar" "$out/classes"
  d=$x/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$out"/aars/test/*.aar; do
  [ -f "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/aar-test-classes"
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.draranor.majdapp
PROPS
