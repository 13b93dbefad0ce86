#!/usr/bin/env bash
# The Android build's resource step: puts each unpacked AAR's classes on the class path
# (target/classes), links src/main/res with every AAR's res/ through aapt, writes R for the app and
# for each library package, and the resource apk with the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/classes/com/android/tools"

res_args=() packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  [[ -d $aar && $aar -nt $file ]] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
  [[ -f $aar/classes.jar ]] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [[ -d $aar/res ]] && [[ -n $(ls -A "$aar/res") ]]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

root=$(pwd)
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.ap_
android_custom_package=com.app.flopyup
PROPS
