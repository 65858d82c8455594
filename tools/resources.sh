#!/bin/bash
# Builds the resource package with Debian's aapt and puts the AARs' classes on the class path.
# The app's own R stays the checked-in src/main/java/com/synotor/trivial/R.java; the R that aapt
# writes for the app is dropped, the swipy library's R is kept (target/aapt/libr).
set -e
# Assets: src/main/assets plus the questions database built from its SQL text.
rm -rf target/assets && mkdir -p target/assets && cp -r src/main/assets/. target/assets/
sqlite3 target/assets/trivial_questions.sqlite < src/main/sql/trivial_questions.sql
T=target/aapt
rm -rf $T && mkdir -p $T/gen $T/libr target/classes target/aar/x
for a in target/aar/*.aar; do
  rm -rf target/aar/x/*
  unzip -o -q -d target/aar/x "$a"
  [ -f target/aar/x/classes.jar ] && unzip -o -q -d target/classes target/aar/x/classes.jar
  for j in target/aar/x/libs/*.jar; do [ -f "$j" ] && unzip -o -q -d target/classes "$j"; done
  case "$a" in *swipy*) rm -rf target/aar/swipy-res; cp -r target/aar/x/res target/aar/swipy-res;; esac
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay \
  --extra-packages com.orangegangsters.github.swipyrefreshlayout.library \
  -M src/main/AndroidManifest.xml -S src/main/res -S target/aar/swipy-res -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/gen
cp -r $T/gen/com/orangegangsters $T/libr/
cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
