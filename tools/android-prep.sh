#!/usr/bin/env bash
# Android resources and AAR classes for a plain-Maven build (no Android SDK, no Gradle).
# Run by exec-maven-plugin in phase generate-sources, after maven-dependency-plugin's
# copy-dependencies put the AAR files in target/aar-files/{main,test}:
#  1. unzips every AAR into target/aar/<groupId.artifactId>/
#  2. unpacks the classes.jar (and libs/*.jar) of each main AAR into target/classes, of each
#     test-only AAR into target/test-classes: Maven puts no AAR on a class path
#  3. runs Debian's aapt (aapt1) over src/main/res plus every AAR's res/: R.java for the app and for
#     each library package that has resources (--extra-packages), and target/resources.ap_, the
#     compiled resource apk that Robolectric loads (src/test/resources-filtered/.../test_config.properties)
# Usage: android-prep.sh BASEDIR BUILD_DIR APP_PACKAGE [FRAMEWORK_RES]
#   FRAMEWORK_RES: aapt's -I base package; default Debian's framework-res.apk (Android 10, API 29).
#   An android-all jar of SDK <= 34 works too (aapt1 cannot read SDK 35's resource table).
set -euo pipefail
basedir=${1:?basedir}
build=${2:?build dir}
app_pkg=${3:?app package}
framework=${4:-/usr/share/android-framework-res/framework-res.apk}

need() { echo "android-prep: $1 missing: apt-get install -y $2" >&2; exit 1; }
command -v aapt >/dev/null || need aapt aapt
command -v unzip >/dev/null || need unzip unzip
[ -f "$framework" ] || need "$framework" android-framework-res

aar="$build/aar"
gen="$build/generated-sources/r"

# Skip everything when no input changed since the last run (keeps R.java untouched, so javac
# does not recompile the module on every build).
stamp_now=$( { echo "$framework $app_pkg"
  find "$build/aar-files" "$basedir/src/main/res" "$basedir/src/main/AndroidManifest.xml" \
       "$basedir/src/main/assets" "$0" -type f -printf '%p %s %T@\n' 2>/dev/null | sort || true; } | sha1sum)
if [ -f "$aar/.stamp" ] && [ "$(cat "$aar/.stamp")" = "$stamp_now" ] && [ -f "$build/resources.ap_" ] \
   && [ -d "$gen" ] && [ -f "$aar/.classes-unpacked" ] && [ -d "$build/classes" ]; then
  echo "android-prep: up to date"
  exit 0
fi

rm -rf "$aar" "$gen" "$build/aar-fixes" "$build/resources.ap_"
mkdir -p "$aar" "$gen" "$build/classes" "$build/test-classes"

unpack() { # $1 = aar file, $2 = where its classes go
  local d="$aar/$(basename "$1" .aar)" j
  mkdir -p "$d"
  unzip -qq -o "$1" -d "$d" -x 'jni/*' 'lint.jar' 'annotations.zip' 2>/dev/null || [ $? -eq 11 ]
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then
      unzip -qq -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
    fi
  done
}
n_main=0; n_test=0
for f in "$build"/aar-files/main/*.aar; do
  [ -e "$f" ] || continue
  unpack "$f" "$build/classes"; n_main=$((n_main + 1))
done
for f in "$build"/aar-files/test/*.aar; do
  [ -e "$f" ] || continue
  [ -e "$build/aar-files/main/$(basename "$f")" ] && continue   # a main AAR, already done
  mkdir -p "$aar/test-only"; mv_to="$aar/test-only"
  d="$aar/$(basename "$f" .aar)"
  unpack "$f" "$build/test-classes"; n_test=$((n_test + 1))
  mv "$d" "$mv_to/"      # keep test-only AARs out of aapt's inputs
done
touch "$aar/.classes-unpacked"

# aapt1 predates the <id name="x"/> shorthand that newer AARs use in values/*.xml
find "$aar" -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# Every library package that owns resources gets an R class (same ids as the app's R).
pkgs=(); res_args=()
for d in "$aar"/*/; do
  d=${d%/}
  [ "$(basename "$d")" = test-only ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  fi
done
# the ad SDK (pelvarix) reads its layouts, ids and dimens through com.vpon.ads.R
pkgs+=(com.vpon.ads)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")

# Debian's framework-res.apk is Android 10 (API 29): resource dirs versioned above it cannot link
# against it (--max-res-version 29), and an attribute newer than it that a library lists in a
# <declare-styleable> (androidx.core >= 1.7: android:lStar) gets a private stand-in attr named
# android_<attr>; aapt then still emits the R.styleable.<Styleable>_android_<attr> field that the
# library's code reads, and its index points at an attr no XML sets (what a pre-31 platform sees).
max_res=()
case "$framework" in */framework-res.apk) max_res=(--max-res-version 29) ;; esac
fixes="$build/aar-fixes/res/values"
mkdir -p "$fixes"
printf '<?xml version="1.0" encoding="utf-8"?>\n<resources/>\n' > "$fixes/standin_attrs.xml"

run_aapt() {
  aapt package -f -m --auto-add-overlay --no-version-vectors "${max_res[@]}" \
    -M "$basedir/src/main/AndroidManifest.xml" \
    -S "$basedir/src/main/res" "${res_args[@]}" -S "$build/aar-fixes/res" \
    "${assets[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$gen" \
    -F "$build/resources.ap_"
}
declared=()
for attempt in 1 2 3 4 5 6 7 8; do
  if run_aapt 2> "$build/aapt.log"; then
    grep -v -E '^\s*$' "$build/aapt.log" >&2 || true
    break
  fi
  missing=$( { grep -oE 'unable to find attribute android:[A-Za-z0-9_]+' "$build/aapt.log" || true; } | sed 's/.*android://' | sort -u)
  if [ -z "$missing" ] || [ "$attempt" = 8 ]; then cat "$build/aapt.log" >&2; exit 1; fi
  for a in $missing; do
    echo "android-prep: $(basename "$framework") lacks android:$a, using stand-in attr android_$a" >&2
    declared+=("$a")
    find "$aar" -path '*/res/values*' -name '*.xml' -exec \
      sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\"/>#g" {} +
  done
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for a in "${declared[@]}"; do
      echo "  <attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
    done
    echo '</resources>'; } > "$fixes/standin_attrs.xml"
done
echo "$stamp_now" > "$aar/.stamp"
echo "android-prep: $n_main main AARs -> target/classes, $n_test test-only AARs -> target/test-classes," \
     "R for $app_pkg + ${#pkgs[@]} library packages, target/resources.ap_ ($(basename "$framework"))"
