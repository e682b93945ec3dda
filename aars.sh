#!/bin/bash
set -e
cd "$(dirname "$0")"
T=target; rm -rf $T/aar; mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES=""; PK=""
for f in $T/aars/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar/$n; unzip -q -o $f -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $T/aar/$n/res ] && [ "$(ls $T/aar/$n/res)" ]; then RES="$RES -S $T/aar/$n/res"; PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml)"; fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $RES --extra-packages ${PK#:}:com.google.android.vending.expansion.downloader -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belberex.faceinhole.gifs
P
