#!/usr/bin/env bash
# Run by pom.xml in target/: unpacks the AARs that maven-dependency-plugin copied (Maven puts no AAR
# on a class path), links the app's and every main AAR's res/ with Debian's aapt into R classes and
# resources.apk, and points Robolectric at them through test_config.properties.
set -e
base=$1
res=''; pkgs=''
for a in aar/*.aar aar-test/*.aar; do
  d=${a%.aar}; out=classes
  [[ $a == aar-test/* ]] && out=test-classes
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
  done
  [ $out = classes ] || continue
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.meldaria.apollocam\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
