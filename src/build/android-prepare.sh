#!/bin/bash
# Android build steps Maven has no plugin for (run by maven-antrun-plugin in generate-sources):
#  1. unzip every AAR/apklib that maven-dependency-plugin copied to target/android/deps{,-test}
#  2. put the AARs' classes.jar (+ libs/*.jar) contents into target/classes (test AARs: target/test-classes)
#  3. aapt (v1, Debian) compiles src/main/res + all library res:
#       target/generated-sources/r/**/R.java  (app package + one R per library package)
#       target/android/resources.ap_          (binary resources for Robolectric)
# Usage: android-prepare.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=$1
OUT=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v $tool >/dev/null 2>&1 || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

unz() { unzip -q -o "$@" || [ $? -eq 11 ]; }  # 11 = nothing matched (e.g. support-v4's empty classes.jar)
# put a jar's classes into a class dir unless its first class is already there (survives deleting target/classes alone)
classes_into() { # $1 = jar, $2 = class dir
  local first
  first=$(unzip -Z1 "$1" | grep -m 1 '\.class$' || true)
  if [ -n "$first" ] && [ ! -f "$2/$first" ]; then unz "$1" -d "$2" -x 'META-INF/*'; fi
}
explode() { # $1 = dir with copied archives, $2 = class output dir
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  find "$1" -type f \( -name '*.aar' -o -name '*.apklib' \) | sort | while IFS= read -r f; do
    d=${f%.*}
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$f" -d "$d"
      # android-all (unlike the SDK's android.jar) shows the @hide protected LinearLayout.hasDividerBeforeChildAt,
      # which viewpagerindicator's private method of the same name cannot "override": rename the private one
      # (being private, it never overrode anything on a device either)
      ics="$d/src/com/viewpagerindicator/IcsLinearLayout.java"
      if [ -f "$ics" ]; then sed -i 's/hasDividerBeforeChildAt/vpiHasDividerBeforeChildAt/g' "$ics"; fi
      touch "$d/.done"
    fi
    case "$f" in
      *.aar)
        if [ -f "$d/classes.jar" ]; then classes_into "$d/classes.jar" "$2"; fi
        for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then classes_into "$j" "$2"; fi; done ;;
      # an apklib is sources + res; its libs/ holds a 2012 android-support-v4.jar: never on the class path
    esac
  done
}
explode "$OUT/android/deps" "$OUT/classes"
explode "$OUT/android/deps-test" "$OUT/test-classes"

GEN=$OUT/generated-sources/r
AP=$OUT/android/resources.ap_
# skip aapt when no input is newer than its last output (keeps R.java's timestamp: no full recompile)
if [ -f "$AP" ] && [ -d "$GEN" ] && [ -z "$(find "$BASE/src/main/res" $(ls -d "$BASE/src/main/assets" 2>/dev/null) "$BASE/src/main/AndroidManifest.xml" "$OUT/android/deps" -newer "$AP" -print -quit)" ]; then
  echo "aapt: resources up to date"
  exit 0
fi
mkdir -p "$GEN"
args=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
pkgs=()
while IFS= read -r dir; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done < <(find "$OUT/android/deps" -name AndroidManifest.xml -printf '%h\n' | sort)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt package ... --extra-packages $extra ${args[*]}"
if ! aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -I "$FW" \
    -J "$GEN" \
    -F "$AP" \
    --extra-packages "$extra" \
    "${args[@]}" > "$OUT/android/aapt.log" 2>&1; then
  cat "$OUT/android/aapt.log" >&2
  exit 1
fi
# the project keeps its own com.zendeza.cloud.Manifest (the permission names): drop aapt's copy
rm -f "$GEN/com/zendeza/cloud/Manifest.java"
cat "$OUT/android/aapt.log"
