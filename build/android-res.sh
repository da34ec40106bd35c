#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class paths, and links src/main/res with their res through
# Debian's aapt into target/resources.ap_, which Robolectric loads (test_config.properties).
# The hand-written R.java stays; aapt's R classes for the library packages are compiled.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
rm -rf "$T/aar-x" "$GEN"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"
res=()
pkgs=()
for aar in "$T"/aar/*/*.aar; do
    name=$(basename "$aar" .aar)
    d=$T/aar-x/$name
    unzip -q -o "$aar" -d "$d"
    # Robolectric brings these two; they belong to the tests alone.
    case $name in
        monitor-*|espresso-idling-resource-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    [ -d "$d/res" ] || continue
    # What aapt v1 does not read as the AARs write it.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$GEN" -F "$T/resources.ap_" --extra-packages "$extra" \
    -S src/main/res "${res[@]}"
rm -f "$GEN/ru/melrinix/deploy/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.melrinix.deploy
PROPS
