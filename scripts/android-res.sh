#!/usr/bin/env bash
# The Android resource pipeline of the Maven build (see README):
#   unpack   unzips each AAR of target/aars-main.txt / aars-test.txt into target/aar/, rewrites the
#            AAPT2-only forms in library res/ that Debian's aapt rejects, unzips the classes into
#            target/classes (test-only AARs into target/test-classes) and lists the manifests for
#            the manifest merger;
#   package  runs aapt once over the app's and the libraries' res/ and writes each library
#            package's R class from its own R.txt with the app's final ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/tmp"

aar_dirs() {  # the unpacked dirs of the main AARs, in Maven's order
    tr ':' '\n' < "$T/aars-main.txt" | sed '/^$/d' | while read -r f || [ -n "$f" ]; do
        echo "$T/aar/$(basename "$f" .aar)"
    done
}

unpack() {
    local list=$1 classes=$2
    tr ':' '\n' < "$list" | sed '/^$/d' | while read -r f || [ -n "$f" ]; do
        local d="$T/aar/$(basename "$f" .aar)"
        if [ ! -f "$d/.done" ]; then
            rm -rf "$d" && mkdir -p "$d"
            unzip -q -o "$f" -d "$d"
            [ -d "$d/res" ] && python3 scripts/fix_res.py "$d/res"
            touch "$d/.done"
        fi
        if [ ! -f "$d/.classes-$classes" ]; then
            for j in "$d/classes.jar" "$d"/libs/*.jar; do
                [ -f "$j" ] && unzip -q -o "$j" -d "$T/$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' \
                    'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class'
            done
            touch "$d/.classes-$classes"
        fi
    done
}

case "$1" in
unpack)
    unpack "$T/aars-main.txt" classes
    # AARs that only the tests use
    comm -13 <(tr ':' '\n' < "$T/aars-main.txt" | sort) <(tr ':' '\n' < "$T/aars-test.txt" | sort) \
        | sed '/^$/d' | tr '\n' ':' > "$T/aars-testonly.txt"
    unpack "$T/aars-testonly.txt" test-classes
    echo "aar.manifests=$(aar_dirs | sed 's|$|/AndroidManifest.xml|' | paste -sd: -)" \
        > "$T/aar-manifests.properties"
    ;;
package)
    args=()
    for d in $(aar_dirs); do [ -d "$d/res" ] && args+=(-S "$d/res"); done
    rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r" "$T/r-txt"
    assets=()
    [ -d src/main/assets ] && assets=(-A src/main/assets)
    aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" \
        -I "$FRAMEWORK" -S src/main/res "${args[@]}" "${assets[@]}" \
        -J "$T/generated-sources/r" --output-text-symbols "$T/r-txt" -F "$T/resources.ap_"
    python3 scripts/library_r.py "$T/r-txt/R.txt" "$T/generated-sources/r" $(aar_dirs)
    ;;
esac
