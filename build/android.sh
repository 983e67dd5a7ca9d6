#!/usr/bin/env bash
# Build step for the Android parts that Maven has no plug-in for. It unpacks the AARs that
# maven-dependency-plugin copied to target/aar and puts their classes into target/classes,
# makes R and target/resources.ap_ with Debian's aapt, and writes the test_config.properties
# that Robolectric reads in its binary resource mode.
# Argument: the framework-res.apk that aapt links against.
set -euo pipefail
cd "$(dirname "$0")/.."
framework="$1"
out=target
rm -rf $out/aar-x
mkdir -p $out/aar-x $out/classes $out/generated-sources/r $out/test-config/com/android/tools
res_args=()
packages=()
while IFS= read -r aar; do
    dir=$out/aar-x/${aar#$out/aar/}
    dir=${dir%.aar}
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out/classes; fi
    done
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done < <(find $out/aar -name '*.aar' | sort)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J $out/generated-sources/r -F $out/resources.ap_

cat > $out/test-config/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=ru.quavonia.tsd
EOF
