#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling. Maven puts no AAR on a class path, so this unpacks each
# AAR that it copied to target/aars, puts its classes.jar in target/classes (test-scope ones in
# target/test-classes), links the AARs' resources and the app's with Debian's aapt2 into the
# resources apk that Robolectric reads, and writes an R class for each library package. The app's
# R is src/main/java/com/example/blockbreak/R.java: aapt2 gives its resources those same ids.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aapt
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out/zips" "$gen" target/classes target/test-classes/com/android/tools
packages=()
for aar in target/aars/*/*.aar; do
    name=$(basename "$aar" .aar)
    classes=target/classes
    [[ $aar == target/aars/test/* ]] && classes=target/test-classes
    unzip -qo "$aar" -d "$out/$name"
    [ -f "$out/$name/classes.jar" ] && unzip -qo "$out/$name/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$out/$name/res" ] && [ "$classes" = target/classes ]; then
        aapt2 compile --dir "$out/$name/res" -o "$out/zips/$name.zip"
        packages+=("$(grep -o 'package="[^"]*"' "$out/$name/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt2 compile --dir src/main/res -o "$out/zips/app.zip"
cat > "$out/ids.txt" <<EOF
com.example.blockbreak:string/app_name = 0x7f0d001c
com.example.blockbreak:style/Theme.BlockBreak = 0x7f0e010e
com.example.blockbreak:mipmap/ic_launcher = 0x7f0c0000
EOF
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --stable-ids "$out/ids.txt" -o "$out/resources.apk" --java "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "$out"/zips/*.zip
rm "$gen/com/example/blockbreak/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.example.blockbreak
EOF
