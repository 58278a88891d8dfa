#!/usr/bin/env bash
# Build step (run by exec-maven-plugin in generate-sources): Maven puts no AAR on a class path, so
# this unzips each AAR's classes into target/classes (test-only AARs into target/test-classes),
# then runs Debian's aapt over src/main/res plus every AAR's res/ to make R.java and the
# resources.ap_ that Robolectric loads.
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(); pkgs=()

unpack() { # list-file dest-classes
    local list; list="$(cat "$1")"
    IFS=':' read -r -a files <<< "$list"
    for aar in "${files[@]}"; do
        [ -n "$aar" ] || continue
        local group name dir
        name="$(basename "$aar" .aar)"
        group="$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")"
        dir="$aars/${group}_$name"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            # Android 10's aapt rejects the <id name="x"/> shorthand
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        fi
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
        for lib in "$dir"/libs/*.jar; do if [ -f "$lib" ]; then unzip -qo "$lib" -d "$2"; fi; done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
unpack "$target/aars-main.txt" "$target/classes"
unpack "$target/aars-test.txt" "$target/test-classes"

# android:lStar (API 31) is missing from Debian's framework-res: a tiny "android" package declares it.
lstar="$target/lstar"
if [ ! -f "$lstar/lstar.apk" ]; then
    mkdir -p "$lstar/res/values"
    cat > "$lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
    cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
    aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"
fi

rm -f "$target/resources.ap_"
extra="$(IFS=':'; echo "${pkgs[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -I "$lstar/lstar.apk" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1 | grep -v 'beyond type entryCount' || true
test -f "$target/resources.ap_"
