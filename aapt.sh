#!/usr/bin/env bash
# Сборка ресурсов без Gradle (вызывается из pom.xml, аргумент — src/main Capacitor): классы AAR
# в target/classes, R.java из ресурсов приложения, Capacitor и AAR, apk ресурсов для Robolectric.
set -e
cap=$1 t=target
res=(-S src/main/res -S "$cap/res") pk=com.getcapacitor.android
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
    [ -d "$d/res" ] || continue
    # aapt из Debian (Android 10) не знает <id name=".."/> и android:lStar (API 31)
    find "$d/res" -path '*/values*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g
        s#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pk+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# foregroundServiceType (API 30) этот aapt тоже не знает
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M $t/AndroidManifest.xml "${res[@]}" -A "$cap/assets" --extra-packages "$pk" \
    -J $t/generated-sources/r -F $t/resources.apk
echo "android_resource_apk=$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
