#!/usr/bin/env bash
# Compiles the manifest and res/ of the app and of each AndroidX library (unpacked by ../libs)
# into target/resources.ap_, and writes R.java for the app and for every library package.
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/r
mkdir -p "$gen" target/assets
res=() packages=()
for aar in ../libs/target/aar/*/; do
  [ -d "$aar/res" ] || continue
  res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
  --extra-packages "$extra"
