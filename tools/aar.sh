#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path and links the resources:
# each AAR's classes.jar and libs/*.jar are unzipped into target/classes (test scope into
# target/test-classes), then Debian's aapt links src/main/res with every AAR's res/ into
# R.java and target/expressquery.ap_, which Robolectric reads through test_config.properties.
set -eu
cd "$(dirname "$0")/.."
target=$PWD/target
stamp=$target/aar/.done
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml tools -newer "$stamp" | head -1)" ]; then
    exit 0
fi
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
packages=()
res=()
for scope in compile runtime test; do
    [ -d "$target/aar/$scope" ] || continue
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        dir=$target/aar-x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$out"
        done
        if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            res+=(-S "$dir/res")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/expressquery.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/expressquery.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obretor.expressquery
PROPS
touch "$stamp"
