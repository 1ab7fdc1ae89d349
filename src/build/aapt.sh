#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources, after maven-dependency-plugin copied
# the AARs to <build dir>/aars/{main,test}/*.aar.
#  1. unzips each AAR to <build dir>/aars/{main,test}/<name>/
#  2. unzips their classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test)
#  3. runs aapt on app res + every main AAR's res -> R.java for the app and every AAR package,
#     <build dir>/app.ap_ (binary resources + assets) for Robolectric
#  4. writes com/android/tools/test_config.properties for Robolectric
# Usage: aapt.sh <project basedir> <build dir>
set -euo pipefail
base=$1
out=$2
app_pkg=com.kotlin.ethereum
framework=/usr/share/android-framework-res/framework-res.apk   # Android 10 / API 29

x() { # x <zip> <dest dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

for kind in main test; do
  if [ $kind = main ]; then classes=$out/classes; else classes=$out/test-classes; fi
  mkdir -p "$classes"
  for a in "$out/aars/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d"; x "$a" "$d"
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # aapt1 cannot read some AAPT2-era values: <id name=".."/> shorthand and
      # format="..." on android: attrs inside declare-styleable ("already been defined")
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      # aapt1 does not accept forward references "@id/x" to ids declared later with "@+id/x"
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$classes"; fi
    done
  done
done
# jar manifests from the AARs are not ours
rm -f "$out/classes/META-INF/MANIFEST.MF" "$out/test-classes/META-INF/MANIFEST.MF"

gen=$out/generated-sources/r
cfg=$out/generated-test-resources/com/android/tools
rm -rf "$gen"; mkdir -p "$gen" "$cfg"

res_args=(-S "$base/src/main/res")     # the first -S has the highest priority
pkgs=()
for d in "$out"/aars/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  --min-sdk-version 21 --target-sdk-version 29 \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -A "$base/src/main/assets" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$out/app.ap_"

cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_custom_package=$app_pkg
PROPS
