#!/bin/bash
# Unpacks the AARs that Maven resolved (target/aar-*.txt), puts their classes in
# target/aar-classes (main) and target/aar-test-classes (test only), and runs Debian's aapt over
# the app's and the libraries' resources: R.java for every package and target/resources.ap_.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aars" "$T/aar-classes" "$T/aar-test-classes" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(); pkgs=()
unpack() { # aar file, classes folder
  d=$T/aars/$(basename "$1" .aar)
  mkdir -p "$d" "$2"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
IFS=: read -ra main < "$T/aar-main.txt" || true
IFS=: read -ra all < "$T/aar-test.txt" || true
for a in "${main[@]}"; do
  unpack "$a" "$T/aar-classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "${all[@]}"; do
  [[ " ${main[*]} " == *" $a "* ]] || unpack "$a" "$T/aar-test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.solmerel.your.whatsappsticker
P
