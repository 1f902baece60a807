#!/usr/bin/env bash
# Called by Maven (generate-sources) with the work folder that copy-dependencies filled with AARs.
# Unpacks the AARs, merges their classes into one jar, compiles the app's and the AARs' resources
# with Debian's aapt, writes the three builds' manifests and Robolectric configurations, and makes
# what the stubs/ server needs: its TLS key and a signed release APK for the TV update path.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
cd "$out"

# AARs: classes.jar and libs/*.jar into one jar; res with two fixes for aapt v1 on the old framework.
rm -rf aars res classes gen && mkdir -p aars res classes gen
extra=()
resdirs=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "aars/$name" && (cd "aars/$name" && jar xf "../../$aar")
  for jar in "aars/$name/classes.jar" aars/"$name"/libs/*.jar; do
    [ -f "$jar" ] && (cd classes && jar xf "../$jar")
  done
  if [ -d "aars/$name/res" ] && [ -n "$(ls -A "aars/$name/res")" ]; then
    cp -r "aars/$name/res" "res/$name"
    find "res/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" */>##g' {} +
    resdirs+=(-S "res/$name")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aars/$name/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf classes/META-INF
jar cf aar-classes.jar -C classes .

# The three builds from one manifest, each with its resource APK (Robolectric reads the package
# and meta-data from the APK's manifest). R comes from the first.
for build in tv:com.sytelor.cinema.tv:false:true store:com.sytelor.cinema.tv:true:true \
             mobile:com.sytelor.cinema.mobile:false:false; do
  IFS=: read -r name package store tv <<<"$build"
  mkdir -p "manifests/$name" "config/$name/com/android/tools"
  sed -e "s/@package@/$package/g" -e "s/@storeBuild@/$store/g" -e "s/@tvBuild@/$tv/g" \
    "$root/src/main/AndroidManifest.xml" > "manifests/$name/AndroidManifest.xml"
  cat > "config/$name/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/manifests/$name/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources-$name.ap_
android_custom_package=com.sytelor.cinema.tv
PROPS
  r=(); [ "$name" = tv ] && r=(-m -J gen)
  aapt package -f "${r[@]}" --auto-add-overlay --non-constant-id -M "manifests/$name/AndroidManifest.xml" \
    -I "$framework" -S "$root/src/main/res" "${resdirs[@]}" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
    -A "$root/src/main/assets" -F "resources-$name.ap_"
done
# The app's R and RecyclerView's R are committed with their ids.
rm -f gen/com/sytelor/cinema/tv/R.java gen/androidx/recyclerview/R.java
# core links against android:lStar, which the old framework lacks: that field takes core's own slot.
sed -i -E 's/^( *)public static int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' \
  gen/androidx/core/R.java

# stubs/: one TLS key for the stand-in hosts (also the tests' trust store), and the update release.
if [ ! -f stubs.p12 ]; then
  keytool -genkeypair -keyalg RSA -keysize 2048 -alias stubs -keystore stubs.p12 -storetype PKCS12 \
    -storepass changeit -dname CN=stubs -validity 3650 \
    -ext SAN=dns:access-api.example,dns:updates.example,dns:provider.example,dns:test-streams.mux.dev >/dev/null
fi
for key in release other; do
  [ -f "$key-key.p12" ] || keytool -genkeypair -keyalg RSA -keysize 2048 -alias "$key" -keystore "$key-key.p12" \
    -storetype PKCS12 -storepass changeit -dname "CN=Sytelor $key" -validity 3650 >/dev/null
done
mkdir -p release/src
# The release is the TV build with the next version.
sed -e 's/android:versionCode="[0-9]*"/android:versionCode="10203"/' \
  -e 's/android:versionName="[^"]*"/android:versionName="1.2.3"/' manifests/tv/AndroidManifest.xml \
  > release/src/AndroidManifest.xml
aapt package -f -M release/src/AndroidManifest.xml -I "$framework" -S "$root/src/main/res" -F release/unsigned.apk
for key in release other; do
  apksigner sign --v4-signing-enabled false --ks "$key-key.p12" --ks-pass pass:changeit \
    --out "release/$key.apk" release/unsigned.apk
done
