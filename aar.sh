#!/usr/bin/env bash
# Run by pom.xml in generate-sources, from target/: Maven puts no AAR on a class path, so each
# AAR's classes are unpacked into classes/ (test-classes/ for the test AARs), and aapt makes R and
# the resource apk that Robolectric loads from the app's and the AARs' resources.
# Arguments: the project folder and the folder for the generated R sources.
set -e
base=$1 gen=$2
unpack() {
  mkdir -p "$2"
  for aar in $(find "aar/$1" -name '*.aar' | sort); do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
  done
  return 0
}
unpack test test-classes
res=
unpack main classes
mkdir -p "$gen" test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J "$gen" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=kr.co.privevio.hyconnscanner\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
