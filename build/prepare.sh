#!/usr/bin/env bash
# Gets the build ready before Maven compiles: installs Debian's aapt, copies the AARs that
# build/aars.xml lists, takes out their classes (target/aar/android-libs.jar, and the test-only ones
# in target/aar/test-libs.jar) and resources, and runs aapt over the app's and the AARs' resources.
# aapt writes R.java with constant ids for the app and for each AAR package (target/generated-sources/r)
# and the resource APK that Robolectric reads (target/aar/app-res.apk, named in test_config.properties).
set -euo pipefail
exec 9>/tmp/prepare.lock; flock 9
cd "$(dirname "$0")/.."
root=$PWD
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
out=target/aar
if [ ! -f $out/lib/.done ] || [ build/aars.xml -nt $out/lib/.done ]; then
  rm -rf $out
  mvn -q -B -f build/aars.xml dependency:copy-dependencies -DoutputDirectory="$root/$out/lib"
  touch $out/lib/.done
fi
rm -rf $out/res $out/jars $out/test-jars target/generated-sources/r
mkdir -p $out/res $out/jars $out/test-jars target/generated-sources/r
packages=()
for f in $out/lib/*; do
  name=$(basename "${f%.*}")
  case "$name" in kotlin-stdlib*|kotlinx-coroutines-*|annotations-13.0) continue ;; esac
  dest=$out/jars
  case "$name" in monitor-*|tracing-*) dest=$out/test-jars ;; esac
  if [[ $f == *.jar ]]; then cp "$f" $dest/; continue; fi
  tmp=$out/x/$name; mkdir -p $tmp; unzip -q -o "$f" -d $tmp
  [ -f $tmp/classes.jar ] && cp $tmp/classes.jar $dest/$name.jar
  for j in $tmp/libs/*.jar; do [ -f "$j" ] && cp "$j" $dest/$name-$(basename "$j"); done
  if [ -d $tmp/res ] && [ -n "$(ls -A $tmp/res)" ]; then
    cp -r $tmp/res $out/res/$name
    # aapt v1 takes <item type="id"> where newer AARs write <id>
    find $out/res/$name -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  if [ -s $tmp/R.txt ] && [ $dest = $out/jars ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $tmp/AndroidManifest.xml | head -1)")
  fi
done
rm -rf $out/x
python3 - "$out" <<'PY'
import sys, zipfile, glob, os
out = sys.argv[1]
for src, dst in (("jars", "android-libs.jar"), ("test-jars", "test-libs.jar")):
    seen = set()
    with zipfile.ZipFile(os.path.join(out, dst), "w") as z:
        for j in sorted(glob.glob(os.path.join(out, src, "*.jar"))):
            with zipfile.ZipFile(j) as r:
                for n in r.namelist():
                    if n in seen or n.endswith("/") or n.startswith("META-INF/") and not (n.startswith("META-INF/services/") or n.endswith(".kotlin_module")):
                        continue
                    seen.add(n)
                    z.writestr(n, r.read(n))
PY
res_args=(-S src/main/res)
for d in $out/res/*; do res_args+=(-S "$d"); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$extra" -F $out/app-res.apk
mkdir -p $out/test-config/com/android/tools
cat > $out/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$out/app-res.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=pl.taltalia.android
PROPS
