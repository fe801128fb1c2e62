#!/usr/bin/env bash
# Called by the pom (generate-sources): puts each unpacked AAR's classes into target/classes, makes
# resources.ap_ and every R.java with Debian's aapt (v1), and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/aar-res" "$T/gen"
for f in "$T"/aar-files/*.aar "$T"/test-aar/*.aar; do
  n=$(basename "$f" .aar); n=${n%-*}
  mkdir -p "$T/aar" && case "$f" in */test-aar/*) unzip -qo "$f" -d "$T/test-aar/$n";; *) unzip -qo "$f" -d "$T/aar/$n";; esac
done
mkdir -p "$T/aar-res" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$T/aar-res/$n"
  # aapt v1 reads neither <id name=".."/>, nor a format on a declare-styleable's android: attr,
  # nor a forward @id/ reference in a layout.
  find "$T/aar-res/$n" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
  find "$T/aar-res/$n" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
  res+=(-S "$T/aar-res/$n")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$T/gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.fendefen.countdown
PROPS
