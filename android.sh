#!/bin/sh
# Run by Maven: puts the AARs' classes on the class paths, links all res with Debian's aapt into
# target/app.ap_ and writes R for Capacitor and each AAR's package.
set -e
C=node_modules/@capacitor/android/capacitor/src/main
T=target
rm -rf $T/x $T/r $T/assets && mkdir -p $T/classes/com/android/tools $T/r $T/x/r $T/assets
S="-S src/main/res -S $C/res"
for a in $T/aar/*.aar; do
  d=$T/x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  [ ! -d $d/res ] || S="$S -S $d/res"
done
# Debian's aapt knows neither API 31's android:lStar nor the short <id name="x"/> form.
sed -i '/android:lStar/d' $T/x/core-1.*/res/values/values.xml
find $T/x -path '*/res/values*' -name '*.xml' | xargs sed -i 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g'
cp -r $C/assets/. src/main/assets/. $T/assets
aapt package -f -m --auto-add-overlay --custom-package com.getcapacitor.android -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S -A $T/assets -F $T/app.ap_ -J $T/x/r
for p in com.getcapacitor.android $(echo $P | tr ' ' '\n' | sort -u); do
  o=$T/r/$(echo $p | tr . /)
  mkdir -p $o
  sed "1,/^package /s/^package .*;/package $p;/" $T/x/r/com/getcapacitor/android/R.java > $o/R.java
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $T/classes/com/android/tools/test_config.properties
