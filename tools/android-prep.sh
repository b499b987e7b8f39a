#!/usr/bin/env bash
# Android resource step of the Maven build, run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied the AARs to target/aar (compile/runtime scope) and
# target/aar-test (test scope).
#  1. explodes each AAR; its classes.jar and libs/*.jar are unzipped into target/classes
#     (test-scope AARs into target/test-classes), which puts them on every class path;
#  2. aapt (Debian's, v1) links src/main/res plus every AAR's res/ against framework-res.apk
#     (API 29) into the binary resource apk target/resources.ap_ and the symbol list R.txt;
#  3. writes R.java from R.txt: the full R for the app package and for each package in
#     EXTRA_R_PACKAGES, and for each AAR's package an R with only that AAR's own symbols
#     (from the AAR's R.txt, as the Android Gradle plugin does);
#  4. writes com/android/tools/test_config.properties so that Robolectric loads that apk.
# Usage: android-prep.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK APP_PACKAGE [EXTRA_R_PACKAGES(a:b:c)]
# Needs: aapt, android-framework-res (apt-get install -y aapt android-framework-res), unzip, perl.
set -euo pipefail
base=$1 target=$2 fw=$3 app_pkg=$4 extra=${5:-}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install -y android-framework-res" >&2; exit 1; }

classes=$target/classes test_classes=$target/test-classes gen=$target/generated-sources/r
mkdir -p "$classes" "$test_classes/com/android/tools"
shopt -s nullglob

# 1. explode target/aar/G.A-V.aar -> target/aar-x/G.A-V/, then drop the copies so that a version
#    change leaves no stale AAR behind (maven-dependency-plugin copies them again next build)
rm -rf "$target/aar-x" "$target/aar-test-x"
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  d=$(dirname "$aar")-x/$(basename "$aar" .aar)
  mkdir -p "$d"
  # exit code 11 = some of the names are absent from this AAR
  unzip -qo "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? -eq 11 ]
done
rm -rf "$target/aar" "$target/aar-test"
for jar in "$target"/aar-x/*/classes.jar "$target"/aar-x/*/libs/*.jar; do
  unzip -qo "$jar" -d "$classes"
done
for jar in "$target"/aar-test-x/*/classes.jar "$target"/aar-test-x/*/libs/*.jar; do
  unzip -qo "$jar" -d "$test_classes"
done

# aapt2-only syntax in AAR values that aapt (v1) rejects, rewritten to the aapt1 equivalent:
#   <id name="x"/>                        -> <item type="id" name="x"/>  (lifecycle 2.3, savedstate 1.1)
#   <attr format="..." name="android:x"/> -> <attr name="android:x"/>   (constraintlayout 2.1+)
for f in "$target"/aar-x/*/res/values*/*.xml; do
  perl -pi -e 's{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
               s{(<attr\b[^>]*>)}{my $t=$1; $t=~s/\s+format="[^"]*"// if $t=~/name="android:/; $t}ge' "$f"
done

# 2. aapt: the app's res first (with several -S, the first one wins), then each AAR's
res=(-S "$base/src/main/res")
for d in "$target"/aar-x/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$gen" "$target/r-txt" && mkdir -p "$gen" "$target/r-txt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$target/r-txt" --output-text-symbols "$target/r-txt" \
  -F "$target/resources.ap_"
rm -rf "$target/r-txt/${app_pkg//.//}"   # aapt's own R.java (2 MB of javadoc); replaced below

# 3. R.java from R.txt ("int TYPE NAME VALUE" / "int[] styleable NAME { ... }")
#    write_r PACKAGE [SYMBOL_FILE...]: with symbol files (AAR R.txt), only the symbols they name
write_r() {
  local pkg=$1; shift
  mkdir -p "$gen/${pkg//.//}"
  cat "$@" </dev/null | awk -v pkg="$pkg" -v all=$(($# == 0)) -v symbols="$target/r-txt/R.txt" '
    { keep[$2 " " $3] = 1 }
    END {
      while ((getline line < symbols) > 0) {
        split(line, f, " ")
        if (!all && !((f[2] " " f[3]) in keep)) continue
        if (!(f[2] in body)) types[++n] = f[2]
        v = line; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
        body[f[2]] = body[f[2]] "    public static final " f[1] " " f[3] " = " v ";\n"
      }
      print "/* generated from aapt R.txt by tools/android-prep.sh */"
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) print "  public static final class " types[i] " {\n" body[types[i]] "  }"
      print "}"
    }' > "$gen/${pkg//.//}/R.java"
}
write_r "$app_pkg"
for p in ${extra//:/ }; do write_r "$p"; done
# AAR packages: R with the AAR's own symbols (several AARs may share a package); an AAR with
# res/ but no R.txt gets the full R
declare -A lib_symbols=()
for d in "$target"/aar-x/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && [[ ":$extra:" != *":$p:"* ]] || continue
  if [ -s "$d/R.txt" ]; then lib_symbols[$p]+="$d/R.txt "
  elif [ -d "$d/res" ]; then lib_symbols[$p]+="ALL "
  fi
done
# a symbol an AAR expects but the linked table lacks means a dependency version is too old
awk 'FNR == NR { k[$2 " " $3] = 1; next } !(($2 " " $3) in k) {
       print "android-prep: WARNING: " $2 "/" $3 " of " FILENAME " is not in the linked resources" }' \
  "$target/r-txt/R.txt" "$target"/aar-x/*/R.txt >&2
for p in "${!lib_symbols[@]}"; do
  if [[ " ${lib_symbols[$p]}" == *" ALL "* ]]; then write_r "$p"; else write_r "$p" ${lib_symbols[$p]}; fi
done

# 4. Robolectric (binary resources mode) reads this from the test class path
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
