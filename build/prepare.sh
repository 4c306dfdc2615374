#!/usr/bin/env bash
# Unpacks the library AARs, packages the app's and the libraries' resources with aapt into
# target/resources.ap_ (and the R classes into target/generated-sources/r), and writes the
# config that tells Robolectric where they are. Called by Maven in generate-sources with the
# main AARs and the test AARs as ':'-separated lists, in Maven's dependency order.
set -euo pipefail
cd "$(dirname "$0")/.."
main_aars=$1 test_aars=${2:-}
out=target/aar
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res_args=() packages=()

unpack() { # aar, folder its classes go to
  local dir=$out/$(basename "$(dirname "$(dirname "$1")")")-$(basename "$1" .aar)
  if [[ ! -d $dir ]]; then
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
  fi
  unpacked=$dir
}

IFS=: read -ra mains <<<"$main_aars"
for aar in "${mains[@]}"; do
  [[ -n $aar ]] || continue
  unpack "$aar" target/classes
  [[ -d $unpacked/res ]] && res_args+=(-S "$unpacked/res")
  if [[ -s $unpacked/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -1)")
  fi
done
IFS=: read -ra tests <<<"$test_aars"
for aar in "${tests[@]}"; do
  [[ -n $aar && ":$main_aars:" != *":$aar:"* ]] && unpack "$aar" target/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -J target/generated-sources/r --extra-packages "$extra" -F target/resources.ap_

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.fenberel.hamaraapp
PROPS
