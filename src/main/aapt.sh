# Run by Maven in target/ with the AARs as arguments. Unpacks each AAR's classes into classes/,
# links the app's and the AARs' resources with Debian's aapt into res.apk, compiles the libraries'
# R classes, and tells Robolectric where the manifest and the APK are.
set -e
main=$(dirname "$0")
rm -rf aar r
mkdir -p aar r classes/com/android/tools
res= packages=
for a in "$@"; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d classes
    if [ -d "$d/res" ]; then
        # aapt 10 knows <item type="id" name=…/> but not <id name=…/>.
        sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/values.xml 2>/dev/null || true
        res="$res -S $d/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$main/AndroidManifest.xml" \
    -S "$main/res" $res -I /usr/share/android-framework-res/framework-res.apk \
    -F res.apk -J r --extra-packages "${packages#:}"
# The committed R.java stays the app's R.
rm r/com/pelvetor/plan/R.java
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$(realpath "$main/AndroidManifest.xml")" "$PWD/res.apk" > classes/com/android/tools/test_config.properties
