#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of each AAR that the dependency plugin copied on
# the class path (androidx.test's on the test class path), then makes R for the app and for each
# AAR's package, and the resource file that Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
res=() pkgs=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in target/test-aar/*.aar; do unzip -p "$aar" classes.jar > target/test.jar; unzip -qo target/test.jar -d target/test-classes; done
mkdir -p target/generated-sources/r
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
