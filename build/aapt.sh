#!/usr/bin/env bash
# Unpacks each AAR that Maven copied (classes.jar into the classes dir, res/ beside it), then makes
# R.java for the app and for each AAR that has resources, and the resource APK and
# test_config.properties that Robolectric reads.
# Args: <aar dir> <classes dir> <R.java out dir> <robolectric out dir>
set -euo pipefail
aars=$1 classes=$2 gen=$3 out=$4
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$out/com/android/tools" "$classes"
for a in "$aars"/*.aar; do
  d=${a%.aar}
  [ "$a" -nt "$d" ] || continue
  rm -rf "$d" && unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$classes"
  touch "$d"
done
args=() pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  ${extra:+--extra-packages "$extra"} -A "$base/src/main/assets" -F "$out/resources.ap_"
cat > "$out/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.zalnera.waiyutu
P
