#!/bin/bash
# The Android steps Maven has no plugin for, run by pom.xml before compiling: unpacks the AARs that
# dependency:copy-dependencies put in target/aar/main and target/aar/test (their classes into
# target/classes or target/test-classes), then runs Debian's aapt over the app's res and theirs,
# writing R.java for every package and the resources apk that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
res=()
pkgs=()
for aar in $T/aar/*/*.aar; do
    dir=${aar%.aar}
    scope=$(basename "$(dirname "$aar")")
    out=$T/classes
    [ "$scope" = test ] && out=$T/test-classes
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir" && mkdir -p $out
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/resources.apk
