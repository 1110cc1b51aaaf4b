#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, makes R with aapt,
# Protos with protoc, and hands the manifest and resources to Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/generated-sources/protobuf $T/aar/x

unpack() # aar, classes dir
{
    local name dir
    name=$(basename "$1" .aar)
    dir=$T/aar/x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
    done
    return 0
}

RES=()
PACKAGES=com.vellavel.lib.gui:com.vellavel.lib.bitmapeditor
for aar in $T/aar/main/*.aar; do
    unpack "$aar" $T/classes
    dir=$T/aar/x/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
    PACKAGES=$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
# A class that stubs/ stands in for is compiled from there, not taken from its AAR.
(cd stubs && find . -path ./servers -prune -o -name '*.java' -print) | while read -r src; do
    rm -f "$T/classes/${src%.java}.class"
done
for aar in $T/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    --custom-package com.vellavel.abcbacore --extra-packages "$PACKAGES" \
    -I $FRAMEWORK -J $T/generated-sources/aapt -F $T/resources.ap_

protoc -Isrc/main/proto --java_out=$T/generated-sources/protobuf src/main/proto/*.proto

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.vellavel.abcbacore
PROPS
