#!/usr/bin/env bash
# Does what Android's Gradle plugin would do before javac, for Maven (called from pom.xml in
# generate-sources, after the AARs are copied into target/aars):
#  - joins each AAR's classes.jar to the class path (target/classes; the test-only AARs that Robolectric brings to
#    target/test-classes), the old-support-library stickyheaders relocated as Jetifier would;
#  - links the app's resources with every AAR's through Debian's aapt, writing R.java for the app
#    and each library, and target/resources.ap_;
#  - tells Robolectric where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

res_args=(-S src/main/res)
packages=()
for file in "$target"/aars/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aars/$name"
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    jar="$aar/classes.jar"
    if [ -f "$jar" ]; then
        case "$name" in
            library-0.4.3*)
                java -jar "$target/tools/jarjar.jar" process build/jetifier.rules "$jar" "$target/stickyheaders.jar"
                jar="$target/stickyheaders.jar" ;;
        esac
        case "$name" in
            monitor-*|espresso-*) unzip -qo "$jar" -d "$target/test-classes" -x 'META-INF/*' ;;
            *) unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' ;;
        esac
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m -M src/main/AndroidManifest.xml "${res_args[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.velvitra.android
PROPS
