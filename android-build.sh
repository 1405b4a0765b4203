#!/bin/bash
# Run by Maven (pom.xml) in generate-sources. Unpacks the classes of the AARs in target/aar into
# target/classes, and has Debian's aapt compile src/main/res with the appcompat and core resources
# into R.java (target/generated-sources/r) and target/resources.ap_, the apk Robolectric reads.
set -e
cd target
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "../$dir/classes.jar"); fi
done
aapt package -f -m --auto-add-overlay \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -S aar-x/appcompat-1.2.0/res \
  -S aar-x/appcompat-resources-1.2.0/res -S aar-x/core-1.3.0/res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
