#!/bin/bash
# Builds the app resources. Called by Maven (exec-maven-plugin, generate-sources) as: build-res.sh <basedir> <build dir> <aar1:aar2:...>
# For every .aar given: unpack it, add its classes.jar (+ libs/*.jar) to target/classes,
# collect its res/ and its package name; then one aapt (v1) call generates R.java for the app and
# every library package and the binary resource apk that Robolectric loads.
set -euo pipefail
B=$1 T=$2 CP=$3
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"   # R ids are inlined: never reuse old classes
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=() P=()
IFS=: read -ra E <<< "$CP"
for f in "${E[@]}"; do
  [[ $f == *.aar ]] || continue
  d=$T/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 (Debian aapt 10) rejects some aapt2-era input: <id name=..>, re-declared android: attrs,
    # forward @id/ references in layouts
    rm -rf "$d"/res/*-v3[0-9]*   # API 30+ qualified resources reference attrs/colors missing from framework-res 29
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    mf=$(grep -rl '<macro ' "$d/res" --include='*.xml' || true)
    if [ -n "$mf" ]; then   # aapt2-only <macro>: inline every @macro/ reference, drop the definitions
      grep -ho '<macro name="[^"]*">[^<]*</macro>' $mf |
        sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1([^A-Za-z0-9_])|\2\\1|g#' > "$d/macros.sed"
      sed -i '/<macro /d' $mf
      grep -rl '@macro/' "$d/res" | xargs -r sed -i -E -f "$d/macros.sed"
    fi
    S+=(-S "$d/res")
  fi
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# R.java only for library packages whose R class is referenced by library code (each R is ~3 MB of source)
refs=$(grep -rhaoE '[A-Za-z0-9_/]+/R\$' "$T/classes" | sort -u)
X=$(for p in "${P[@]}"; do if grep -qF "${p//.//}/R\$" <<< "$refs"; then echo "$p"; fi; done | sort -u | paste -sd:)
M=$B/src/main/AndroidManifest.xml
A=(); [ -d "$B/src/main/assets" ] && A=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$M" -S "$B/src/main/res" "${S[@]}" "${A[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "com.dordanor.base${X:+:$X}" -F "$T/resources.ap_"
# android:lStar (API 31) was dropped above; androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar
find "$T/generated-sources/r" -name R.java -exec sed -i -E 's/^(\s*public static (final )?int )ColorStateListItem_lStar(\s*=\s*[0-9]+;)/&\n\1ColorStateListItem_android_lStar\3/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$M
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$M" | head -1)
PROPS
