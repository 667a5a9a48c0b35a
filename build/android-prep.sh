#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) from ${basedir}.
# 1) unzip each AAR's classes.jar into target/classes (Maven puts no AAR on a class path)
# 2) Debian's aapt: R.java for the app and for each AAR package with resources, and target/resources.ap_
set -e
mkdir -p target/classes target/generated-sources/r target/aar-res
S=""; P=""
for a in target/aar/*.aar; do
  n=$(basename "$a" .aar)
  if unzip -l "$a" classes.jar > /dev/null 2>&1; then
    unzip -p "$a" classes.jar > "target/aar-res/$n.jar"
    unzip -qo "target/aar-res/$n.jar" -d target/classes
  fi
  if unzip -l "$a" 'res/*' > /dev/null 2>&1; then
    unzip -qo "$a" 'res/*' -d "target/aar-res/$n"
    S="$S -S target/aar-res/$n/res"
    P="$P:$(unzip -p "$a" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')"
  fi
done
EXTRA=""
[ -n "$P" ] && EXTRA="--extra-packages $(echo "$P" | sed 's/^://')"
A=""
[ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ $EXTRA
