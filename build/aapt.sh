#!/bin/sh
# Extracts every AAR copied to $T/aar-files into $T/aars/<name>/, then generates R.java for the
# app, the map module and every AAR package, and a resource apk (with the assets) for Robolectric.
# $1 = project basedir, $2 = build directory
set -e
B="$1"; T="$2"; AARS="$T/aars"
rm -rf "$AARS"; mkdir -p "$AARS"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AARS/$n"
  (cd "$AARS/$n" && jar xf "$f")
done
S=""; PKGS="tw.melmemex.map"
for d in "$AARS"/*/; do
  case "$(basename "$d")" in ${AAPT_SKIP:-androidx.*}) echo "aapt: skipping res of $(basename "$d")"; continue;; esac
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # the first commit holds me.dm7.barcodescanner.zbar.R with fixed ids
  [ -n "$p" ] && [ "$p" != "me.dm7.barcodescanner.zbar" ] && PKGS="$PKGS:$p"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$T/generated-sources/r" -M "$B/AndroidManifest.xml" \
  -S "$B/res" $S -A "$B/assets" --extra-packages "$PKGS" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
# the app's Manifest.java (its C2D_MESSAGE permission) is part of the source
rm -f "$T/generated-sources/r/com/melritix/android/si/enus/Manifest.java"
