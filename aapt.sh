#!/usr/bin/env bash
# Run by the Maven build before compiling: unpacks the AARs that Maven copied into target/aars
# (classes into target/classes) and target/test-aars (into target/test-classes), then has aapt
# write R for the app and every app AAR's package and link the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
unpack() {
  for aar in "$1"/*.aar; do
    rm -rf "${aar%.aar}"
    unzip -q "$aar" -d "${aar%.aar}"
    for jar in "${aar%.aar}"/classes.jar "${aar%.aar}"/libs/*.jar; do
      if [[ -f $jar ]]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
unpack aars classes
unpack test-aars test-classes
res=() packages=()
for dir in aars/*/; do
  if [[ -d $dir/res ]]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
