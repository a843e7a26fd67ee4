#!/bin/bash
# Build step run by Maven in generate-sources (target/ is the working directory): unpacks the AARs
# that Maven copied to aar-files/, puts their classes on the class path, and has Debian's aapt make
# R for the app and for each library, plus the resources apk that Robolectric reads.
set -e
base="$1"
rm -rf aars && mkdir -p aars classes generated-sources/r
res=() pkgs=()
for f in aar-files/*.aar; do
  d="aars/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 wants <item type="id"> and knows no API 31 attribute.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra="$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$extra" -F resources.ap_
