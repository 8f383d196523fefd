#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks each AAR that Maven copied to target/aar,
# puts its classes on the class path (test-only AARs on the test class path), then has aapt write
# R for the app and for every AAR package, and the resource apk that Robolectric loads.
set -e
framework_res=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res="-S src/main/res"
pkgs=""
for kind in main test; do
  for aar in $t/aar/$kind/*.aar; do
    # The test scope repeats the main AARs: only the test-only ones are unpacked again.
    [ $kind = test ] && [ -f "$t/aar/main/$(basename "$aar")" ] && continue
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    if [ $kind = main ]; then out=$t/classes; else out=$t/test-classes; fi
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
    if [ $kind = main ] && [ -d "$d/res" ]; then
      res="$res -S $d/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" $res \
  --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/resources.ap_
