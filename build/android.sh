#!/bin/bash
# The part of an Android build that Gradle would do, run by Maven in generate-sources:
# unpacks each AAR's classes into target/classes (test AARs into target/test-classes), compiles
# the app's and the AARs' resources with Debian's aapt into target/resources.ap_, generates the
# libraries' R classes (the app keeps its hand-written R.java) and tells Robolectric where the
# compiled app is.
# Usage: android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/aapt
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$gen"

main=$(tr ':' '\n' < "$target/aar-main.txt")
all=$(tr ':' '\n' < "$target/aar-all.txt")

res=()
packages=()
for aar in $all; do
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 reads neither <id name=".."/> nor API 31's android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  if grep -qxF "$aar" <<< "$main"; then out=$target/classes; else out=$target/test-classes; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --output-text-symbols "$target" \
  --extra-packages "$extra" -S "$base/src/main/res" "${res[@]}"
# The hand-written R.java stays the app's R.
rm -f "$gen/tr/pelverel/ogretmen/R.java"
# ColorStateListInflaterCompat still reads the lStar index dropped above.
core=$gen/androidx/core/R.java
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
  sed -i 's#^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$core"
fi

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tr.pelverel.ogretmen
EOF
