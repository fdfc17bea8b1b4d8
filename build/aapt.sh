#!/usr/bin/env bash
# Unpacks the support-library AARs and runs Debian's aapt over the app's res and theirs:
# writes R.java for the app and each library package, and the resource APK Robolectric reads.
set -euo pipefail
base=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
res=() pkgs=()
for kind in main test; do
  rm -rf "$target/aars/$kind"; mkdir -p "$target/aars/$kind"
  for aar in "$target/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aars/$kind/$(basename "$aar" .aar)"
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
    [ "$kind" = main ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res[@]}" ${extra:+--extra-packages "$extra"} \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") -J "$target/generated-sources/r" -F "$target/resources.ap_"
