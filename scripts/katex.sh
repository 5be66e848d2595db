#!/usr/bin/env bash
# KaTeX for the app's assets (katex/…, read by ui/components/LatexText.kt and for the exam report's
# KaTeXBundle): fetched from the npm registry with npm, never kept in the repository.
set -euo pipefail
target="$1"; version="${KATEX_VERSION:-0.16.47}"
dest="$target/generated-assets/katex"
[ -f "$dest/.version" ] && [ "$(cat "$dest/.version")" = "$version" ] && exit 0
work="$target/npm"; rm -rf "$work" "$dest"; mkdir -p "$work" "$dest/contrib"
tgz=$(cd "$work" && npm pack "katex@$version" --prefer-offline --silent | tail -1)
tar xzf "$work/$tgz" -C "$work"
dist="$work/package/dist"
cp "$dist/katex.min.css" "$dist/katex.min.js" "$dest/"
cp "$dist/contrib/auto-render.min.js" "$dest/contrib/"
cp -r "$dist/fonts" "$dest/"     # katex.min.css loads fonts/KaTeX_*.woff2 relative to itself
echo "$version" > "$dest/.version"
