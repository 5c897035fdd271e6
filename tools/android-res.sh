#!/usr/bin/env bash
# Android side of the Maven build (run by maven-antrun in generate-sources):
#  1. unpacks every AAR that maven-dependency-plugin copied: classes.jar and libs/*.jar go into
#     target/classes (compile scope) or target/test-classes (test-only AARs);
#  2. copies each library's res/ through tools/fixres.py (what aapt v1 refuses);
#  3. runs Debian's aapt on the app's res plus every library's res: R.java for the app and for every
#     library package (--extra-packages), and target/android/resources.ap_;
#  4. compiles the R classes into target/classes;
#  5. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base="$1"; t="$2"; framework="$3"
work="$t/android"
mkdir -p "$work" "$t/classes" "$t/test-classes/com/android/tools"

stamp="$work/aars.stamp"
list=$(cd "$t/aar-files" && find . -name '*.aar' | sort)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$list" ] || [ ! -d "$work/aar" ]; then
  rm -rf "$work/aar" "$work/res" "$work/fixres.log"
  mkdir -p "$work/aar" "$work/res"
  main_list=$(cd "$t/aar-files/main" && find . -name '*.aar' | sed 's#.*/##' | sort)
  while read -r aar; do
    name=$(basename "$aar" .aar)
    dir="$work/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$t/aar-files/all/$aar" -d "$dir"
    if grep -qx "$name.aar" <<<"$main_list"; then dest="$t/classes"; else dest="$t/test-classes"; fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      python3 "$base/tools/fixres.py" "$dir/res" "$work/res/$name" "$work/fixres.log"
    fi
  done < <(cd "$t/aar-files/all" && find . -name '*.aar' | sort)
  echo "$list" > "$stamp"
fi

pkgs=$(for m in "$work"/aar/*/AndroidManifest.xml; do
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1
done | sort -u | grep -vx 'it.selvitro.customer' | paste -sd: -)
args=()
for r in "$work"/res/*; do args+=(-S "$r"); done
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "${APP_RES:-$base/src/main/res}" "${args[@]}" \
  --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$work/resources.ap_"
find "$t/generated-sources/r" -name '*.java' > "$work/r-sources.txt"
javac --release 17 -nowarn -d "$t/classes" @"$work/r-sources.txt"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=it.selvitro.customer
PROPS
