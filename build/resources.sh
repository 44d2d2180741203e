#!/usr/bin/env bash
# Android resources for Maven: each AAR's classes.jar goes on the class path (target/classes), the
# app's res/ and the AARs' are linked with Debian's aapt2 against framework-res.apk into one resource
# APK per flavor (default, tv), the AARs' R classes are compiled, and each flavor gets the
# test_config.properties that Robolectric loads. R.java of the app stays as committed.
# Usage: resources.sh TARGET_DIR (the AARs are in TARGET_DIR/aars)
set -euo pipefail
out=$1 base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/r" && mkdir -p "$out/aar" "$out/r" "$out/classes"
libraries=() packages=()
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    libraries+=(-R "$dir/res.zip")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for flavor in main tv; do
  aapt2 compile --dir "$base/src/$flavor/res" -o "$out/$flavor-res.zip"
done
link() {  # link NAME OVERLAY...
  local name=$1; shift
  aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    "${libraries[@]}" "$@" -o "$out/$name.apk" --java "$out/r" \
    --custom-package "${packages[0]}" --extra-packages "$(IFS=:; echo "${packages[*]:1}")"
  mkdir -p "$out/flavors/$name/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.misabex.musicplayer\n' \
    "$base/src/main/AndroidManifest.xml" "$out/$name.apk" > "$out/flavors/$name/com/android/tools/test_config.properties"
}
link default -R "$out/main-res.zip"
link tv -R "$out/main-res.zip" -R "$out/tv-res.zip"
javac -nowarn -d "$out/classes" $(find "$out/r" -name R.java)
