#!/usr/bin/env bash
# Unpacks the AARs (their classes into target/classes, their res for aapt) and runs Debian's aapt:
# R.java for this package and the libraries that read their own R, and the resource package
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$(realpath "../../aars/$(basename "$aar")")")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$(realpath "../aar/$(basename "$dir")/classes.jar")")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
done
packages=com.larswerkman.holocolorpicker:com.fourmob.datetimepicker:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_assets=$(realpath src/main/assets)
android_custom_package=com.veldefen.zodiac
PROPS
