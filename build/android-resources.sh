#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths, and makes R and the
# resource table with Debian's aapt (see README). Argument: the Maven target folder.
set -euo pipefail
target=$1
app_package=eu.dorretix.surveillancelauncher
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
filtered=$target/aar-res
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$filtered" "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
unpack() { # $1 aar, $2 classes folder, $3 "res" to take its resources
    local aar=$1 classes=$2 name dir
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -e "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        touch "$dir/.done"
    fi
    if [ "$3" = res ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        if [ ! -d "$filtered/$name" ]; then
            mkdir -p "$filtered/$name"
            cp -r "$dir/res/." "$filtered/$name/"
            find "$filtered/$name" -maxdepth 1 -type d -regex '.*-v3[1-7]\(-.*\)?' -exec rm -rf {} +
            find "$filtered/$name" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
        fi
        res_args+=(-S "$filtered/$name")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$target"/aar/*.aar; do unpack "$aar" "$target/classes" res; done
for aar in "$target"/aar-test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$target/test-classes" none; done

extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$gen" && mkdir -p "$gen"
# aapt 10 knows the framework attributes up to API 29: the newer ones leave its copy of the
# manifest (Robolectric reads the full one).
mkdir -p "$target/aapt"
grep -v -e 'android:dataExtractionRules=' -e 'android:localeConfig=' src/main/AndroidManifest.xml \
    > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$target/aapt/AndroidManifest.xml" -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -d "$target/classes" @"$target/r-sources.txt"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$app_package
PROPS
