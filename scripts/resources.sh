#!/usr/bin/env bash
# Joins the support library's AARs to the build (their classes into target/classes, their
# resources into aapt's merge), then has Debian's aapt make R.java and the packed resources
# that Robolectric reads through test_config.properties.
set -euo pipefail
out=${1:-target}
mkdir -p "$out/generated-sources/r" "$out/classes/com/android/tools" "$out/test-aar/monitor"
(cd "$out/test-aar/monitor" && unzip -oq ../monitor-1.8.0.aar classes.jar)
res=() packages=()
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"
  unzip -oq "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && (cd "$out/classes" && unzip -oq "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.atm.photoapps\n' \
  "$(cd "$out" && pwd)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$out/classes/com/android/tools/test_config.properties"
