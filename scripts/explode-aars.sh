#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes (and its res/ for aapt).
# Main AARs go to target/classes, test-only AARs to target/test-classes.
set -euo pipefail
target="$1"
stamp="$target/aars/.exploded"
# unpack again only when the set of AARs changed
list=$(ls "$target"/aars/main "$target"/aars/all)
[ -f "$stamp" ] && [ "$(cat "$stamp")" = "$list" ] && exit 0
rm -rf "$target/aar-res" "$target/aar-classes.jar"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res"
explode() { # aar dest
  local aar="$1" dest="$2" name tmp
  name=$(basename "$aar" .aar)
  tmp="$target/aars/x/$name"
  rm -rf "$tmp"; mkdir -p "$tmp"
  (cd "$tmp" && unzip -qo "$aar")
  for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$dest" && unzip -qo "$jar")
  done
  if [ -d "$tmp/res" ] && [ -f "$tmp/AndroidManifest.xml" ]; then
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ]; then
      mkdir -p "$target/aar-res/$pkg"
      cp -r "$tmp/res" "$target/aar-res/$pkg/"
      cp "$tmp/AndroidManifest.xml" "$target/aar-res/$pkg/"
      # aapt2's <id name=…/> is <item type="id" name=…/> for Debian's aapt, whose framework
      # resources have no android:lStar
      find "$target/aar-res/$pkg/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
  fi
  if [ -d "$tmp/assets" ]; then mkdir -p "$target/aar-assets"; cp -r "$tmp/assets/." "$target/aar-assets/"; fi
}
for aar in "$target"/aars/main/*.aar; do explode "$aar" "$target/classes"; done
for aar in "$target"/aars/all/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || explode "$aar" "$target/test-classes"
done
rm -rf "$target/aars/x"
# kapt's class path leaves target/classes out: it gets the same classes as a jar
(cd "$target/classes" && zip -qr "$target/aar-classes.jar" .)
echo "$list" > "$stamp"
