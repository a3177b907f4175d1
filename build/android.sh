#!/usr/bin/env bash
# Android build steps Maven has no plug-in for, run in generate-sources:
# unpacks the AARs copied to target/aar/{main,test} (their jars onto the class path),
# makes R with Debian's aapt from the app's and the AARs' resources,
# and writes the resource configuration Robolectric reads.
set -euo pipefail
FRAMEWORK_RES=$1
cd "$(dirname "$0")/.."
ROOT=$PWD
T=target
APP_R_PACKAGES=com.bralara.hive:com.bralara.hive.app:com.bralara.common:com.bralara.actions:com.bralara.bluetooth

unpack() { # $1 scope, $2 classes folder
    mkdir -p "$2"
    for aar in "$T"/aar/"$1"/*.aar; do
        [ -f "$aar" ] || continue
        [ "$1" = main ] || [ ! -f "$T/aar/main/$(basename "$aar")" ] || continue
        d=${aar%.aar}
        [ -d "$d" ] || unzip -qo "$aar" -d "$d"
        stamp=$2/.aar/$(basename "$d")
        [ -f "$stamp" ] && continue
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        mkdir -p "$2/.aar"; touch "$stamp"
    done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

res=(-S src/main/res)
packages=$APP_R_PACKAGES
for d in "$T"/aar/main/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && packages=$packages:$p
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
    "${res[@]}" "${assets[@]}" --extra-packages "$packages" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

config=$T/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$ROOT/$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
PROPS
