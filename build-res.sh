#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied into
# target/aars, puts their classes in target/classes, and has aapt make R for the app and the
# libraries and the resource APK that Robolectric reads through test_config.properties.
set -e
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=() packages=()
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "../../$f")
    [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)" -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
    "$(cd ../src/main && pwd)/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
