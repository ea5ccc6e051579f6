#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpacks the AARs onto the class paths, makes R and the
# resources apk with aapt, writes Robolectric's test_config.properties and compiles the native
# library stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of AARs, $2: classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        local dir=$T/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qqo "$dir/classes.jar" -d "$2"; fi
    done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

res_args=() packages=()
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I $FRAMEWORK -A src/main/assets \
    -J $T/generated-sources/r -F $T/resources.apk

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.selverel.mfemakeupkit.test
PROPS

# the native library stand-in, for the JVM that runs the tests
JDK_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/native
gcc -shared -fPIC -O2 -Wall -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
    stubs/native/mfemakeupkit.c -o $T/native/libMFEMakeupKit.so

# the CMS web service stand-in's certificate, for both of its hosts, and a trust store with it
if [ ! -f $T/cms-webservice.p12 ]; then
    keytool -genkeypair -alias cms-webservice -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=cms-webservice.example" -ext "SAN=dns:cms-webservice.example,dns:cms-webservice-cn.example" \
        -keystore $T/cms-webservice.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -alias cms-webservice -keystore $T/cms-webservice.p12 -storepass changeit -file $T/cms-webservice.cer 2>/dev/null
    keytool -importcert -noprompt -alias cms-webservice -file $T/cms-webservice.cer \
        -keystore $T/cms-webservice-trust.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
fi
