#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the AARs that it resolved (lists written by
# dependency:build-classpath), put their classes where javac and the tests find them, and run
# Debian's aapt to make R and the resource apk that Robolectric reads.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/test-aars/com/android/tools" "$t/aar" "$t/generated-sources/r"

# The lists are ':'-separated and have no trailing newline.
entries() { tr ':' '\n' < "$1"; echo; }

# unpack AAR INTO: its classes.jar and libs/*.jar into INTO; prints its folder
unpack() {
  local v=$(dirname "$1"); local a=$(dirname "$v"); local g=$(dirname "$a")
  local d="$t/aar/$(basename "$g")-$(basename "$a")-$(basename "$v")"
  [ -d "$d" ] || unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  echo "$d"
}

res=()
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  d=$(unpack "$aar" "$t/classes")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done < <(entries "$t/aars-compile.txt")

while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  grep -qF "$aar" "$t/aars-compile.txt" || unpack "$aar" "$t/test-aars" > /dev/null
done < <(entries "$t/aars-test.txt")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages android.support.constraint:android.support.coordinatorlayout:android.support.compat:android.support.mediacompat \
  -F "$t/resources.ap_"

# Robolectric finds the app's resources through this file on the test class path.
cat > "$t/test-aars/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.aldeto.anewfree
PROPS
