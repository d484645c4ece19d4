#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs' classes onto the class paths
# (main AARs into classes/, test-only ones into test-classes/), makes R and the resource table (resources.ap_)
# with Debian's aapt, and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
build=$1
base=$(cd "$(dirname "$0")" && pwd)

unpack() {
    local aar=$1 out=$2 dir
    dir="$build/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" "$out"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out"; fi
}
for aar in "$build"/aars/main/*.aar; do unpack "$aar" "$build/classes"; done
for aar in "$build"/aars/all/*.aar; do
    [ -f "$build/aars/main/$(basename "$aar")" ] || unpack "$aar" "$build/test-classes"
done

gen="$build/generated-sources/r"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --extra-packages androidx.car.app \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    -S "$(ls -d "$build"/aar-unpacked/app-[0-9]*/res)" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$build/resources.ap_"

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=org.alvavik.alvavik
PROPS
