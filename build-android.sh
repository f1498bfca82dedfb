#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class path, and runs Debian's aapt over the app's
# and the AARs' resources to make R and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android" "$T/tmp"

res_args=() packages=()
for scope in compile runtime test; do
  [ -d "$T/aar/$scope" ] || continue
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    x="$T/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ "$scope" != test ] && [ -s "$x/R.txt" ] && [ -d "$x/res" ]; then
      res_args+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# aapt1 refuses an enum or flag <attr> that two libraries both define with values: the first
# definition stays, later ones become a plain <attr name="x"/>.
perl -0777 -i -pe '
  BEGIN { %seen = () }
  s{<attr\b([^>]*[^/])>(.*?)</attr>}{
    my ($head, $body) = ($1, $2);
    my ($name) = $head =~ /name="([^"]+)"/;
    $body =~ /<(?:enum|flag)\b/ && $seen{$name}++ ? "<attr name=\"$name\"/>" : "<attr$head>$body</attr>"
  }gse
' "$T"/aar-x/*/res/values/values.xml

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml --custom-package com.alvovan.sdk --extra-packages "$extra" \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.alvovan.sdk
EOF
