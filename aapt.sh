#!/usr/bin/env bash
# Run by Maven (generate-sources): what Android's Gradle plugin does for this app. Unpacks the aars
# that target/aars holds, puts their classes into target/classes, compiles their resources and the
# app's with Debian's aapt2 and links them into R sources and a resources .ap_, and tells Robolectric
# where these are (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/target"
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
rm -rf aar res-compiled generated-sources/r
mkdir -p aar res-compiled generated-sources/r classes test-classes/com/android/tools
packages=() libs=()
for a in aars/*.aar; do
    name=$(basename "$a" .aar)
    mkdir -p "aar/$name"
    (cd "aar/$name" && jar xf "../../$a")
    [ -f "aar/$name/classes.jar" ] && (cd classes && jar xf "../aar/$name/classes.jar")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -n 1)")
    if [ -d "aar/$name/res" ] && [ -n "$(ls -A "aar/$name/res")" ]; then
        "$aapt2" compile --dir "aar/$name/res" -o "res-compiled/$name.zip"
        libs+=(-R "res-compiled/$name.zip")
    fi
done
"$aapt2" compile --dir ../src/main/res -o res-compiled/app.zip
"$aapt2" link -o app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest ../src/main/AndroidManifest.xml --java generated-sources/r --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${libs[@]}" -R res-compiled/app.zip
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/app.ap_
android_custom_package=com.example.forgetmenot
EOF
