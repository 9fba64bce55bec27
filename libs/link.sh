#!/usr/bin/env bash
# Unzips the AARs that Maven copied into target/aars, puts their classes into one jar, and
# links the app's resources together with theirs with Debian's aapt: R classes for the app,
# com.service.pdf and every library package, the resource apk and Robolectric's test config.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
app=$(cd "$here/.." && pwd)
t="$here/target"
rm -rf "$t/aar" "$t/classes" "$t/gen" "$t/test-config"
mkdir -p "$t/aar" "$t/classes" "$t/gen" "$t/test-config/com/android/tools"
res_args=()
packages=()
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$t/aar/$n"
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && unzip -q -o "$d/classes.jar" -x 'META-INF/*'); fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && unzip -q -o "$j" -x 'META-INF/*'); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # What this aapt can't read: <id name="x"/> in values files, and the API 31 attribute lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar#android_lStar#g' {} +
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
(cd "$t/classes" && jar cf "$t/aar-classes.jar" .)
extra=$(IFS=:; echo "com.service.pdf:${packages[*]}")
assets=()
[ -d "$app/src/main/assets" ] && assets=(-A "$app/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$app/src/main/AndroidManifest.xml" \
  -S "$app/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/gen" -F "$t/app.ap_" --extra-packages "$extra"
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_custom_package=com.service.meetingschedule
PROPS
