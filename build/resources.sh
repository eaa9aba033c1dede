#!/usr/bin/env bash
# Build step run by Maven in `initialize`: unpacks the AARs that copy-dependencies put in
# target/aar, merges their classes into target/aar-classes.jar and runs Debian's aapt once over
# the app's and the AARs' resources. It writes target/resources.ap_ and the AARs' R classes under
# target/generated-sources/r (the committed R classes of the app and of recyclerview stay).
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf "$T/aar-unpacked" "$T/aar-merged" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/aar-merged" "$T/generated-sources/r"

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-unpacked/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$(realpath "../../../$aar")")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$T/aar-merged" && jar xf "$(realpath "../../$j")")
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows neither android:lStar (API 31) nor <id name=".."/> in values files.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$T/aar-merged/META-INF"
rm -f "$T/aar-classes.jar"
jar cf "$T/aar-classes.jar" -C "$T/aar-merged" .

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK_RES" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R classes keep their place: drop aapt's copies of them.
rm -f "$T/generated-sources/r/com/priviria/streamtv/R.java" \
      "$T/generated-sources/r/androidx/recyclerview/R.java"
# Robolectric finds the resource table and the manifest through this file.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
# The JVM's hosts file (-Djdk.net.hosts.file); the https stand-ins add their host names to it.
echo "127.0.0.1 localhost" > "$T/hosts"
