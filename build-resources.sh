#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the target folder. Maven puts no AAR on a
# class path, so each AAR that copy-dependencies left in target/aars is unzipped here: its classes
# go into target/classes and its res/ into Debian's aapt, which compiles them with src/main/res
# into the resource package that Robolectric loads, and writes the libraries' R classes.
set -euo pipefail
target=$1
work=$target/aar
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$work/$name"
    if [ -f "$work/$name/classes.jar" ]; then
        unzip -qo "$work/$name/classes.jar" -d "$target/classes"
    fi
    if [ -d "$work/$name/res" ]; then
        # aapt v1 does not know <id name=".."/> in values.
        { grep -rlZ '<id name=' "$work/$name/res" || true; } | xargs -0 -r sed -i \
            -e 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' \
            -e 's#<id name=\("[^"]*"\)\s*>\s*</id>#<item type="id" name=\1/>#g'
        res_dirs+=(-S "$work/$name/res")
    fi
done

libraries=com.google.android.material:androidx.appcompat:androidx.appcompat.resources
libraries+=:androidx.recyclerview:androidx.viewpager2:androidx.transition:androidx.cardview
libraries+=:androidx.coordinatorlayout:androidx.fragment:androidx.core:androidx.lifecycle.runtime
libraries+=:androidx.lifecycle.viewmodel:androidx.savedstate

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$libraries" \
    -J "$gen" -F "$target/earhealth.ap_"
# The hand-written R.java is the app's R; public.xml gives its ids to the resources.
rm "$gen/com/fentanex/earhealth/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/earhealth.ap_
android_custom_package=com.fentanex.earhealth
PROPS
