#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path, then compiles the app's and the libraries'
# resources with Debian's aapt into R classes and the resource table that Robolectric reads.
# Called by Maven (generate-sources) with the build folder; the AARs are copied to <build>/aar-files.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
build=$1
repo=$2
aars=$build/aars
gen=$build/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/classes" "$build/test-classes/com/android/tools" "$gen"

# firebase-ui-database's POM imports a BOM that is not served, so Maven fetches its AAR alone, from the
# build folder: outside a project, Maven doesn't read that POM.
ui=$repo/com/firebaseui/firebase-ui-database/7.2.0/firebase-ui-database-7.2.0.aar
[ -f "$ui" ] || (cd "$build" && mvn -B -q -Dmaven.repo.local="$repo" dependency:get \
  -Dartifact=com.firebaseui:firebase-ui-database:7.2.0:aar -Dtransitive=false)
cp -p "$ui" "$build/aar-files/firebase-ui-database.aar"

for aar in "$build"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  [ "$aars/$name/.done" -nt "$aar" ] && continue
  rm -rf "${aars:?}/$name" && mkdir -p "$aars/$name" && unzip -qo "$aar" -d "$aars/$name" && touch "$aars/$name/.done"
done

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
  dir=${dir%/}
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$build/classes"
  done
  # The old support libraries are there for Facebook's classes; their resources clash with androidx's.
  case $(basename "$dir") in com.android.support.*) continue ;; esac
  [ -d "$dir/res" ] || continue
  [ "$(ls -A "$dir/res")" ] || continue
  # aapt 1 rejects three constructs of newer library resources; rewrite them in the unpacked copies.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
  res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.cardview's R is kept as source in src/main/java.
  [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
rm -f "$build/resources.ap_"
aapt package -f -m --auto-add-overlay \
  -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -F "$build/resources.ap_" 2>&1 | grep -v '^warning' || true
[ -f "$build/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=app.web.techxee.talkmour
EOF
