#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar-files/{main,test}
# into something javac/kotlinc/Robolectric can use:
#   1. each AAR is extracted to target/aar/<group>.<artifact>-<version>/
#   2. its classes.jar (+ libs/*.jar) is unzipped into target/classes (main AARs)
#      or target/test-classes (test-only AARs, e.g. androidx.test:monitor)
#   3. AAR resources are patched where aapt v1 / API-29 framework-res cannot read them
#   4. Debian's aapt (v1) compiles app res + all AAR res (overlays) into target/resources.ap_
#      (read by Robolectric) and writes R.java for the app package and the extra own packages
#   5. every AAR package whose classes use <pkg>.R gets a small R stub extending the app's R
# Usage: prepare-android.sh <basedir> <build-dir> <framework-res.apk> <extra-packages(:-separated)>
# AAPT_FIXUPS=0 in the environment skips step 3 (to see what aapt v1 rejects).
set -euo pipefail
basedir=$1; build=$2; framework=$3; extra=${4:-}

unz() { # unz <zip> <dest>
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (mkdir -p "$2" && cd "$2" && jar xf "$1"); fi
}

rm -rf "$build/aar"
mkdir -p "$build/aar" "$build/classes" "$build/test-classes"
res_args=(); pkgs=()
for scope in main test; do
  dest="$build/classes"; [ "$scope" = test ] && dest="$build/test-classes"
  shopt -s nullglob
  for aar in "$build/aar-files/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$build/aar/$name"
    unz "$aar" "$dir"
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && unz "$j" "$dest"
    done
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done
rm -f "$build/classes/META-INF/MANIFEST.MF" "$build/test-classes/META-INF/MANIFEST.MF"

# --- make AAR resources digestible for aapt v1 + API-29 framework-res ---------------------
# (a) aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
# (b) <attr format=".." name="android:x"/> inside a styleable: aapt v1 takes it as a redefinition
# (c) android: attributes newer than framework-res (e.g. lStar, API 31; windowSplashScreen*, API 31):
#     styleable entry renamed to a local attr "android_x" (keeps R.styleable.Foo_android_x, so
#     library code still links), style <item>s and XML attributes using them are dropped.
fw_attrs="$build/framework-attrs.txt"
[ -s "$fw_attrs" ] || aapt dump resources "$framework" | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*attr/##' | sort -u > "$fw_attrs"
aar_res=("$build"/aar/*/res)
if [ -e "${aar_res[0]}" ] && [ "${AAPT_FIXUPS:-1}" != 0 ]; then
  find "${aar_res[@]}" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  missing=$(grep -rhoE 'android:[A-Za-z0-9_]+' "${aar_res[@]}" | sed 's/android://' | sort -u | comm -23 - "$fw_attrs" \
    | grep -E '^[a-z]' || true)
  for a in $missing; do
    # only real attributes (declared in a styleable, set in a style, or used as an XML attribute)
    grep -rqE "name=\"android:$a\"|android:$a=" "${aar_res[@]}" || continue
    echo "prepare-android: android:$a not in framework-res, patching AAR resources"
    grep -rlE "android:$a\b" "${aar_res[@]}" | xargs -r sed -i -E \
      -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" \
      -e "\#<item name=\"android:$a\">.*</item>#d" \
      -e "\#<item name=\"android:$a\">#,\#</item>#d" \
      -e "s#[[:space:]]android:$a=\"[^\"]*\"##g"
  done
fi

rgen="$build/generated-sources/r"
rm -rf "$rgen"; mkdir -p "$rgen"
assets=(); [ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")
# R.java for the app package (+ full copies for the extra own packages, used by our sources)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$basedir/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -J "$rgen" \
  -F "$build/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

# Library R classes: aapt --extra-packages would write a full 1.6 MB copy of the merged R per
# library. Instead every package whose compiled classes reference <pkg>/R$... gets a stub whose
# inner classes extend the app's R inner classes: the JVM resolves a getstatic on
# androidx/appcompat/R$attr.foo to the inherited field of at/example/app/R$attr.
app_pkg=$(grep -o 'package="[^"]*"' "$basedir/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
app_r="$rgen/${app_pkg//.//}/R.java"
sed -i -E 's/public static final class ([a-z_]+) \{/public static class \1 {/' "$app_r"
inner=$(grep -oE 'public static class [a-z_]+' "$app_r" | awk '{print $4}')
# packages referenced as <pkg>/R$... by class files, restricted to the AAR manifests' packages
lib_pkgs=$(comm -12 <(grep -rhoaE '[A-Za-z_][A-Za-z0-9_/]*/R\$[a-z]+' "$build/classes" | sed 's#/R\$.*##' | tr / . | sort -u) \
                    <(printf '%s\n' "${pkgs[@]}" | sort -u))
n=0
for pkg in $lib_pkgs; do
  case ":$app_pkg:$extra:" in *":$pkg:"*) continue;; esac
  [ -f "$basedir/src/main/java/${pkg//.//}/R.java" ] && continue  # the project's own R stub
  f="$rgen/${pkg//.//}/R.java"; mkdir -p "$(dirname "$f")"
  { echo "package $pkg;"; echo "public final class R {"; echo "  private R() {}"
    for c in $inner; do echo "  public static final class $c extends $app_pkg.R.$c { private $c() {} }"; done
    echo "}"; } > "$f"
  n=$((n+1))
done
echo "prepare-android: R for $app_pkg${extra:+ + $extra}; $n library R stubs"
