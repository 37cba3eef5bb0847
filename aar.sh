set -e
cd target
for f in aar-files/*.aar; do n=$(basename $f .aar); mkdir -p aar/$n; (cd aar/$n && unzip -qo ../../$f); done
for j in aar/*/classes.jar aar/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes || [ $? = 11 ]; done
# resources: aapt1 can't read <id name=/>, API 30+ attrs or qualifiers beyond the API-29 framework
mkdir -p res-libs generated-sources/r
for d in aar/*/res; do n=$(basename $(dirname $d)); rm -rf res-libs/$n; cp -r $d res-libs/$n; done
find res-libs -maxdepth 2 -type d -regex '.*-v3[0-9][^/]*' -exec rm -rf {} +
find res-libs -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
S=""; P=""
for d in res-libs/*; do n=$(basename $d); S="$S -S $d"; P="$P:$(grep -o 'package="[^"]*"' aar/$n/AndroidManifest.xml | cut -d'"' -f2)"; done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r --extra-packages "${P#:}"
rm -f generated-sources/r/com/example/calnevan/R.java generated-sources/r/androidx/recyclerview/R.java
mkdir -p classes/com/android/tools
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/resources.ap_" "$(cd ../src/main && pwd)/AndroidManifest.xml" > classes/com/android/tools/test_config.properties
exit 0
