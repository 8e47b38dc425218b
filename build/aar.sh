#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts each AAR's classes on the class path and
# makes R and target/resources.apk with Debian's aapt (Maven itself does neither for AARs).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar/res
res_args=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$t/aar/main/$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar); dir=$t/aar/res/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out 2>/dev/null || true
    done
    [ $scope = main ] && [ -d "$dir/res" ] || continue
    # Debian's aapt is Android 10's: no android:lStar, and ids only as items
    { grep -rl 'android:lStar\|<id name=' "$dir/res" || true; } | xargs -r sed -i \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
      -e 's/android:lStar/android_lStar/g' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
extra=$(IFS=:; echo "com.customer.datepicker:${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.apk --extra-packages "$extra"
