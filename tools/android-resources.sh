#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources), run by maven-antrun-plugin:
#  - unpacks every AAR that maven-dependency-plugin copied to target/aars/{main,test};
#    their classes go to target/classes (main) or target/test-classes (test only);
#  - compiles src/main/res, the AARs' res/ and the manifest with Debian's aapt into
#    target/resources.ap_, with R for the app and each library package that has resources;
#  - compiles src/main/aidl with Debian's aidl;
#  - writes Robolectric's com/android/tools/test_config.properties.
# aapt and aidl run only when one of their inputs changed, so that R.java keeps its time stamp.
set -euo pipefail

target=$(cd "$1" && pwd)
base=$(pwd)
aars="$target/aars"
unpacked="$aars/unpacked"
gen="$target/generated-sources/android"
apk="$target/resources.ap_"
stamp="$target/android-resources.stamp"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

unpack() { # $1 = aar, $2 = where its classes go
    local name dir
    name=$(basename "$1" .aar)
    dir="$unpacked/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$1" -d "$dir.tmp"
        for jar in "$dir.tmp/classes.jar" "$dir.tmp"/libs/*.jar; do
            # exit code 11: the jar has no META-INF to leave out
            [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
        done
        mv "$dir.tmp" "$dir"
    fi
    return 0
}

for aar in "$aars"/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$aars"/test/*.aar; do
    [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

changed=yes
if [ -f "$stamp" ] && [ -f "$apk" ]; then
    newer=$(find src/main/res src/main/AndroidManifest.xml src/main/aidl tools/android-resources.sh \
        "$aars/main" -newer "$stamp" -print -quit 2>/dev/null || true)
    [ -z "$newer" ] && changed=no
fi

if [ "$changed" = yes ]; then
    res_args=(-S src/main/res)
    packages=()
    for aar in "$aars"/main/*.aar; do
        dir="$unpacked/$(basename "$aar" .aar)"
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
    extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
    rm -rf "$gen"
    mkdir -p "$gen"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
        "${res_args[@]}" --extra-packages "$extra" -J "$gen" -F "$apk"
    if [ -d src/main/aidl ]; then
        find src/main/aidl -name '*.aidl' | while read -r file; do
            grep -q '^parcelable' "$file" || aidl -I"src/main/aidl" -o"$gen" "$file"
        done
    fi
    touch "$stamp"
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.jalleria.alarm_me
EOF
