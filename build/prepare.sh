#!/usr/bin/env bash
# Run by Maven before compiling: brings Cordova's framework and the whitelist plugin from the npm
# registry, puts each AAR's classes into target/classes, and has Debian's aapt make R.java and
# target/resources.ap_ from the app's res and the AARs' res; test-only AARs' classes go into
# target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/npm" "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

for pkg in cordova-android@8.1.0 cordova-plugin-whitelist@1.3.5; do
    dir="$target/npm/${pkg%@*}"
    if [ ! -d "$dir" ]; then
        tgz=$(cd "$target/npm" && npm pack --silent "$pkg" | tail -n 1)
        mkdir -p "$dir"
        tar xzf "$target/npm/$tgz" -C "$dir" --strip-components=1
    fi
done

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Test-only AARs (Robolectric's androidx.test): their classes only.
for aar in "$target"/test-aars/*.aar; do
    unzip -p "$aar" classes.jar > "$target/test-aar.jar"
    unzip -qo "$target/test-aar.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.ap_"
