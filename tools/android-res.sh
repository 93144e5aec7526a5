#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: from the AARs that Maven copied to target/aar it
#  - writes the class paths (AAR classes.jar + libs/*.jar) for kotlinc, javac and surefire,
#  - compiles the app's res/ plus every AAR's res/ into one resource apk with aapt,
#  - generates the library R classes (androidx.core.R, androidx.compose.ui.R, ...),
#  - links the app's manifest and assets, which Robolectric reads from the resource apk.
# Usage: android-res.sh <project basedir> <build directory>
set -euo pipefail

BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-26}
TARGET_SDK=${TARGET_SDK:-34}

A="$OUT/android"
rm -rf "$A/libres" "$A/gen" "$A/resources.ap_"
mkdir -p "$A/libres" "$A/gen"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "framework-res.apk not found at $FRAMEWORK_RES" >&2; exit 1; }

# Unpack each AAR (a zip) that dependency:copy-dependencies put in aar/<scope>-files.
for scope in main test; do
  rm -rf "$OUT/aar/$scope"
  mkdir -p "$OUT/aar/$scope"
  for f in "$OUT/aar/$scope-files"/*.aar; do
    [ -f "$f" ] || continue
    d="$OUT/aar/$scope/$(basename "$f" .aar)"
    mkdir -p "$d"
    if command -v unzip >/dev/null; then unzip -q -o "$f" -d "$d"; else (cd "$d" && jar xf "$f"); fi
  done
done

main_jars=()
test_jars=()
res_args=()
packages=()

for scope in main test; do
  [ -d "$OUT/aar/$scope" ] || continue
  for d in "$OUT/aar/$scope"/*/; do
    d=${d%/}
    name=$(basename "$d")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      if [ "$scope" = main ]; then main_jars+=("$j"); fi
      test_jars+=("$j")
    done
    # A library whose R.txt is not empty reads its R class at run time: generate it.
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
      pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$A/libres/$name"
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand: spelled as <item type="id">.
      find "$A/libres/$name" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      res_args+=(-S "$A/libres/$name")
    fi
  done
done

# framework-res.apk is Android 10 (API 29): android: attributes added later (android:lStar, API 31,
# in androidx.core's ColorStateListItem) are unknown to aapt. Every use of such an attribute in the
# AARs' resources (<attr name="android:X"/>, <item name="android:X">, android:X="...") is removed;
# on the API 35 that Robolectric runs, the framework's own resources are unaffected.
aapt_known="$A/framework-attrs.txt"
"$AAPT" dump resources "$FRAMEWORK_RES" \
  | sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$aapt_known"
unknown=$( { grep -rhoE '(<attr name="android:|<item name="android:|[[:space:]]android:)[A-Za-z0-9_]+' "$A/libres" || true; } \
  | sed -E 's/.*android://' | sort -u | comm -23 - "$aapt_known")
for attr in $unknown; do
  echo "android-res: dropping android:$attr (newer than framework-res.apk) from library resources"
  grep -rlE "android:$attr\b" "$A/libres" | xargs sed -i -E \
    -e "s#<attr name=\"android:$attr\"[^>]*/>##g" \
    -e "s#<item name=\"android:$attr\"[^>]*>[^<]*</item>##g" \
    -e "s#[[:space:]]android:$attr=\"[^\"]*\"##g"
done

# The same goes for the app's manifest (android:dataExtractionRules, API 31): aapt links a copy
# without them.
sed -E "s#[[:space:]]android:dataExtractionRules=\"[^\"]*\"##g" "$BASE/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.brasania.vpn' | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$A/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK_RES" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  ${extra:+--extra-packages "$extra"} \
  -J "$A/gen" -F "$A/resources.ap_"

# The app's R is the committed src/main/java/com/brasania/vpn/R.java (ids pinned by public.xml).
rm -f "$A/gen/com/brasania/vpn/R.java"

join() { local IFS="$1"; shift; echo "$*"; }
main_cp=$(cat "$A/cp-main.txt")
test_cp=$(cat "$A/cp-test.txt")
P=":"
{
  echo "android.main.classpath=$(join "$P" $main_cp "${main_jars[@]}")"
  echo "android.test.classpath=$OUT/classes$P$(join "$P" $test_cp "${test_jars[@]}")"
  echo "android.test.aarClasspath=$(join , "${test_jars[@]}")"
} > "$A/classpath.properties"
echo "android-res: ${#test_jars[@]} AAR jars, $(( ${#res_args[@]} / 2 )) AAR res dirs, R for: $extra"
