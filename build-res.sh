#!/bin/bash
# Puts the unpacked AARs' classes on the class path and links the resources with Debian's aapt:
# R for the app and for each AAR package, and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes/com/android/tools $t/generated-sources/r
res=()
packages=()
for file in $t/aars/*.aar; do
    aar=${file%.aar}
    [ -d $aar ] || unzip -qo $file -d $aar
    for jar in $aar/classes.jar $aar/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    [ -d $aar/res ] && res+=(-S $aar/res)
    [ -s $aar/R.txt ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.norrolor.norrolor
END
