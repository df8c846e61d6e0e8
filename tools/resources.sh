#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes, their
# resources go with src/main/res through Debian's aapt into R (target/generated-sources/r) and the
# packaged resources that Robolectric loads (target/app.ap_).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=${2:-target}
mkdir -p "$out/generated-sources/r" "$out/classes"
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    "${extra[@]}" -J "$out/generated-sources/r" -F "$out/app.ap_"
