#!/bin/bash
# Unzips the AARs' classes into target/classes and builds R plus the resource table with Debian's aapt.
set -e
t=target; mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pk=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] && res+=(-S $d/res) && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' $d/res/values/values.xml 2>/dev/null || true
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages com.samsung.samsungpssdplus:$(IFS=:; echo "${pk[*]}") \
  $([ -d src/main/assets ] && echo -A src/main/assets) -J $t/generated-sources/r -F $t/resources.ap_
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" >> $t/test-classes/com/android/tools/test_config.properties
