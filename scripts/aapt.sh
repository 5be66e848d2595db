#!/usr/bin/env bash
# Debian's aapt makes R (for the app and for the AARs whose classes read their own R) and the
# resource package that Robolectric loads (target/resources.ap_, named in test_config.properties).
set -euo pipefail
base="$1"; target="$2"
fw=/usr/share/android-framework-res/framework-res.apk
out="$target/generated-sources/r"
rm -rf "$out"; mkdir -p "$out" "$target/generated-test-resources/com/android/tools" "$target/merged"
# The manifest Robolectric reads: the app's, plus the host activity that Compose's test rule starts.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  "$base/src/main/AndroidManifest.xml" > "$target/merged/AndroidManifest.xml"
args=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aar-res/*/; do
  pkg=$(basename "$d")
  args+=(-S "$d/res"); pkgs+=("$pkg")
done
# The katex_*.ttf fonts that Font0_commonMain.kt names: each a copy of DejaVu Sans (fonts-dejavu-core)
res="$target/generated-assets/composeResources/latex.latex_renderer.generated.resources"
mkdir -p "$res/font"
for f in $(grep -o 'font/katex_[a-z0-9_]*\.ttf' "$base/src/main/java/latex/latex_renderer/generated/resources/Font0_commonMain.kt" | sort -u); do
  cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$res/$f"
done
assets=()
mkdir -p "$target/merged/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/merged/assets/"
[ -d "$target/aar-assets" ] && cp -r "$target/aar-assets/." "$target/merged/assets/"
[ -d "$target/generated-assets" ] && cp -r "$target/generated-assets/." "$target/merged/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$out" -M "$target/merged/AndroidManifest.xml" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} -A "$target/merged/assets" \
  -I "$fw" -F "$target/resources.ap_"
# R.java is compiled by kotlinc together with the Kotlin sources
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$target/merged/AndroidManifest.xml
android_merged_assets=$target/merged/assets
android_custom_package=com.brasania.rescuer
PROPS
