#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (no Gradle, no Android SDK):
#  1. unzip every AAR copied by maven-dependency-plugin (target/aar-files/{main,all})
#  2. put each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test-only AARs)
#  3. run Debian's aapt over app res + all AAR res -> R.java for the app and each library package + resources.ap_
#  4. write com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASEDIR=${1:?usage: android-res.sh BASEDIR APP_PACKAGE}
APP_PKG=${2:?usage: android-res.sh BASEDIR APP_PACKAGE}
T="$BASEDIR/target"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$T/aar" "$T/merged-assets" "$T/generated-sources/r"
mkdir -p "$T/aar/main" "$T/aar/test" "$T/merged-assets" "$T/generated-sources/r" \
         "$T/classes" "$T/test-classes/com/android/tools"

unpack() { local n; n=$(basename "$1" .aar); mkdir -p "$2/$n"; unzip -q -o "$1" -d "$2/$n"; }
for f in "$T"/aar-files/main/*.aar; do unpack "$f" "$T/aar/main"; done
for f in "$T"/aar-files/all/*.aar; do
  [ -e "$T/aar-files/main/$(basename "$f")" ] || unpack "$f" "$T/aar/test"
done

jars_into() { # $1 = dir of unpacked AARs, $2 = classes output dir
  local d j
  for d in "$1"/*/; do
    for j in "${d}classes.jar" "${d}"libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
  done
  return 0
}
jars_into "$T/aar/main" "$T/classes"
jars_into "$T/aar/test" "$T/test-classes"
# kotlinc 1.7 runs with -Xskip-metadata-version-check and then crashes (InvalidProtocolBufferException) on
# .kotlin_module files written by Kotlin 2.x; drop such files from unpacked AAR classes (1.9 ones parse fine).
for m in "$T"/classes/META-INF/*.kotlin_module "$T"/test-classes/META-INF/*.kotlin_module; do
  [ -f "$m" ] || continue
  major=$(od -An -tu1 -j4 -N4 "$m" | awk '{print $4}')
  if [ "$major" -ge 2 ]; then echo "android-res.sh: removing $m (Kotlin metadata $major.x)"; rm -f "$m"; fi
done

# aapt v1 does not know the AAPT2 short form <id name="x"/> (lifecycle 2.3+, savedstate 1.1+): rewrite it
{ grep -rlZ --include='*.xml' '<id name=' "$T"/aar/main/*/res 2>/dev/null || true; } \
  | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

S_ARGS=(-S "$BASEDIR/src/main/res" -S "$BASEDIR/stubs/res")
PKGS=()
for d in "$T"/aar/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then S_ARGS+=(-S "${d}res"); fi
  if [ -s "${d}R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  fi
  if [ -d "${d}assets" ]; then cp -r "${d}assets/." "$T/merged-assets/"; fi
done
if [ -d "$BASEDIR/src/main/assets" ]; then cp -r "$BASEDIR/src/main/assets/." "$T/merged-assets/"; fi
# the first commit holds its own R for com.android.volley and androidx.lifecycle.viewmodel.savedstate: no R for those
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx -e "$APP_PKG" -e com.android.volley -e androidx.lifecycle.viewmodel.savedstate | sort -u | paste -sd: -)

set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${S_ARGS[@]}" \
  -A "$T/merged-assets" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
set +x

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/merged-assets
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: ${#PKGS[@]} library R packages, $(( ${#S_ARGS[@]} / 2 )) res dirs"
