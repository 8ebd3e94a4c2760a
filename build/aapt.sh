#!/usr/bin/env bash
# Compiles the app's resources with those of its AAR libraries (Debian's aapt), writes R for the app's
# package, cn.drarito.dlna and every library package, and unpacks the libraries' classes into target/classes.
set -eu
t=target
mkdir -p $t/generated-sources/r $t/classes
res=(-S src/main/res); pkgs=(cn.drarito.dlna)
for a in $t/aar/*.aar; do d=${a%.aar}; [ -d "$d" ] || { unzip -qo "$a" -d "$d"; [ -d "$d/res" ] && {
  find "$d/res" -name "*.xml" -path "*values*" -exec sed -i -E "/<attr name=\"android:lStar\"\/>/d; s#<id name=(\"[^\"]*\")( ?/>|></id>)#<item type=\"id\" name=\1/>#g; s#<attr format=\"dimension\" name=\"(android:translation[XYZ])\"#<attr name=\"\1\"#g" {} +
  find "$d/res" -name "*.xml" -path "*layout*" -exec sed -i 's#"@id/#"@+id/#g' {} +; }; }; done
for d in $t/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $t/classes && { unzip -qo "../../$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true; unzip -qo "../../$d/classes.jar" 'META-INF/*.kotlin_module' 2>/dev/null || true; })
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$extra"
