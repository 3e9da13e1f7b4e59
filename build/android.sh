#!/usr/bin/env bash
# Run by the pom in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs that
# dependency:copy-dependencies put in target/aar: their classes go to target/classes (androidx.test's
# monitor to target/test-classes). aapt then makes R and the resource package from src/main/res and
# appcompat's res, and Robolectric is told where the manifest and that package are.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for aar in "$T"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  out="$T/classes"
  case "$aar" in */monitor-*) out="$T/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$(ls -d "$T"/aar/appcompat-v7-*/)res" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.android.hess_v1_r1_mx
PROPS
