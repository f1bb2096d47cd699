#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs copied to target/aars: their classes go into
# target/classes, their res are merged with src/main/res by Debian's aapt into target/resources.ap_,
# and R is compiled. Also makes the stand-in server's localhost certificate and Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/aar-res $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=() keep=()
for aar in $t/aars/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 wants <item type="id"> where some AARs write <id>.
    find "$d/res" -path '*values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E '0,/package="/s/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# R is made only for the packages that some library class refers to.
refs=$(grep -rhoaE '[A-Za-z0-9_/]+/R\$' --include='*.class' $t/classes | sort -u)
for p in "${pkgs[@]}"; do
  if grep -qxF "${p//.//}/R\$" <<<"$refs"; then keep+=("$p"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $fw --extra-packages "$(IFS=:; echo "${keep[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name R.java)
if [ ! -f $t/stub-server.p12 ]; then
  keytool -genkeypair -keystore $t/stub-server.p12 -storepass changeit -alias localhost -keyalg RSA \
    -validity 3650 -dname CN=localhost -ext SAN=dns:localhost
fi
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.iw.wealthinsight\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
