#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class paths, res for aapt) and runs
# Debian's aapt: target/resources.ap_ for Robolectric and the R classes of the library packages.
# The app's own R stays the committed src/main/java/com/example/pdfcomics/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x" "$T/generated-sources/r"
res_args=(); pkgs=()
for scope in compile runtime provided test; do
  [ -d "$T/aars/$scope" ] || continue
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar); x="$T/aar-x/$name"
    if [ ! -f "$x/.done" ]; then
      rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
      [ -f "$x/classes.jar" ] && { unzip -q -o "$x/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]; }
      for j in "$x"/libs/*.jar; do [ -f "$j" ] && { unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]; }; done
      # aapt v1 rejects the short <id name="x"/> form in library values
      [ -d "$x/res" ] && find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      touch "$x/.done"
    fi
    [ "$scope" = test ] && continue
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      res_args+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
# androidx.core declares android:lStar and the manifest uses android:dataExtractionRules (API 31),
# which Debian's framework-res (API 29) lacks
L="$T/lstar"
if [ ! -f "$L/lstar.apk" ]; then
  mkdir -p "$L/res/values"
  cat > "$L/res/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
X
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$L/AndroidManifest.xml"
  aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FW" -F "$L/lstar.apk"
fi
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FW" -I "$L/lstar.apk" --extra-packages "$extra" \
  --min-sdk-version 26 --target-sdk-version 34 \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1 | grep -v 'entryCount' || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
rm -f "$T/generated-sources/r/com/example/pdfcomics/R.java"
