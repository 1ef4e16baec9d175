#!/usr/bin/env bash
# Build step run by Maven (pom.xml, exec-maven-plugin): unpacks the support library AARs that
# maven-dependency-plugin copied into target/aars/<scope> onto the class path, and, for main,
# runs Debian's aapt to make the R classes and the resource APK that Robolectric loads.
set -eu
scope=$1
cd "$(dirname "$0")/.."
if [ "$scope" = main ]; then classes=target/classes; else classes=target/test-classes; fi
out=target/unpacked/$scope
mkdir -p "$classes" "$out"
for aar in target/aars/"$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    # The test copy also holds the main AARs, whose classes are already in target/classes.
    if [ "$scope" = test ] && [ -e "target/aars/main/$name.aar" ]; then continue; fi
    rm -rf "${out:?}/$name"
    mkdir -p "$out/$name"
    unzip -q -o "$aar" -d "$out/$name"
    for jar in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
done
find "$classes" -name module-info.class -delete
[ "$scope" = main ] || exit 0

res=(-S src/main/res)
packages=()
for dir in "$out"/*/; do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
