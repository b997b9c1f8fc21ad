#!/usr/bin/env bash
# Build step (Maven's generate-sources): what the Android Gradle plugin does for an app, done with
# Debian's aapt2. Unpacks each AAR's classes into target/classes, links the library and app
# resources into target/llavedigital.ap_ with the ids of the given R.java, gives each library
# package its R class, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res" "$T/generated-sources/r" "$T/r-java"
mkdir -p "$T/aar" "$T/res" "$T/classes" "$T/generated-sources/r/libres" "$T/r-java" \
  "$T/test-classes/com/android/tools"

packages=()
res_zips=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # framework-res.apk is API 29: android:lStar (API 31) becomes a local attribute of the same
    # field name (ColorStateListItem_android_lStar).
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
    aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
    res_zips+=(-R "$T/res/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$T/res/app.zip"

# Resource ids as the given R.java names them (style names take dots for underscores).
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name);
       printf "com.app.llavedigital:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/com/app/llavedigital/R.java > "$T/stable-ids.txt"

aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${res_zips[@]}" -R "$T/res/app.zip" --stable-ids "$T/stable-ids.txt" \
  --java "$T/r-java" -o "$T/llavedigital.ap_"

# One full R under package libres; each library package gets an R whose classes extend it. The
# app keeps its own R.java.
sed -e 's/^package com.app.llavedigital;/package libres;/' \
    -e 's/public static final class/public static class/' \
    "$T/r-java/com/app/llavedigital/R.java" > "$T/generated-sources/r/libres/R.java"
inner=$(sed -n 's/^ *public static final class \([a-z_]*\) {.*/\1/p' \
  "$T/r-java/com/app/llavedigital/R.java")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  dir="$T/generated-sources/r/${pkg//.//}"
  mkdir -p "$dir"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for c in $inner; do echo "  public static final class $c extends libres.R.$c {}"; done
    echo "}"
  } > "$dir/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/llavedigital.ap_
android_custom_package=com.app.llavedigital
EOF
