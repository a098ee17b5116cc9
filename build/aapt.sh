#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied (their classes go where javac and surefire
# look), then has Debian's aapt compile src/main/res with theirs: R sources and the resource apk.
# Usage: aapt.sh <target dir> <framework-res.apk>
set -e
target=$1
framework=$2
unpack() { # <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$1/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir" "$2"
        (cd "$dir" && jar xf "$aar")
        for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$lib" ] && (cd "$2" && jar xf "$lib")
        done
        rm -rf "$2/META-INF"
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

res=""
packages=""
for dir in "$target"/aar/main/unpacked/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I "$framework" --extra-packages "${packages#:}" \
    -J "$target/generated-sources/r" -F "$target/app.apk"
