#!/bin/bash
# Compile the app's res/ + every AAR's res/ with Debian's aapt (aapt1) into a resources apk for Robolectric,
# and generate R.java for the app package and for each AAR package that has resources (R.txt not empty).
# The app's res/ is copied first and given a values/public.xml (tools/gen-public.py) that pins every id the
# first commit's R.java names, so aapt's R keeps those values.
# env: AAPT ANDROID_JAR MANIFEST APP_RES AAR_DIR OUT APP_PACKAGE R_SOURCE
set -euo pipefail
TOOLS=$(dirname "$0")
RES="$OUT/app-res"
rm -rf "$RES"; cp -r "$APP_RES" "$RES"; mkdir -p "$RES/values"
python3 "$TOOLS/gen-public.py" "$RES" "$RES/values/public.xml" "$R_SOURCE"
RES_ARGS=(-S "$RES")
LIB_RES=()
PKGS=()
for d in "$AAR_DIR"/main/* "$AAR_DIR"/test/*; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then RES_ARGS+=(-S "$d/res"); LIB_RES+=("$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
# library res use AAPT2-only syntax that aapt1 rejects: rewrite it (in our unpacked copy)
python3 "$TOOLS/fix-res.py" "${LIB_RES[@]}" 2>&1 | sed 's/^/  /'
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)
GEN="$OUT/generated-sources/aapt"
rm -rf "$GEN" "$OUT/aapt"; mkdir -p "$GEN" "$OUT/aapt"
cp "$MANIFEST" "$OUT/aapt/AndroidManifest.xml"
echo "aapt: ${#RES_ARGS[@]} -S args (app + AARs), R for $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" -I "$ANDROID_JAR" \
  -J "$GEN" --extra-packages "$EXTRA" --output-text-symbols "$OUT/aapt" \
  -F "$OUT/resources.ap_" > "$OUT/aapt/aapt.log" 2>&1 || rc=$?
sed 's/^/  aapt| /' "$OUT/aapt/aapt.log" | head -100
[ "${rc:-0}" = 0 ] || { echo "aapt failed (rc=$rc), full log: $OUT/aapt/aapt.log"; exit 1; }
