#!/usr/bin/env bash
# build-android.sh BASEDIR BUILDDIR ANDROID_ALL_JAR -- run by exec-maven-plugin at generate-sources.
# Needs Debian's aapt, android-framework-res and unzip, and the JDK's javap.
#  1. AARs copied to BUILDDIR/aars/{main,test}: classes.jar + libs/*.jar into BUILDDIR/classes
#     (test AARs: BUILDDIR/test-classes), so kotlinc, javac and surefire see them.
#  2. aapt over src/main/res + every AAR's res: BUILDDIR/aapt/resources.ap_ (arsc, binary manifest,
#     assets) for Robolectric; R.java of the app and of each AAR package into generated-sources/aapt.
#  3. The app's own R.java, if any, pins its ids through a generated public.xml (aapt's copy is dropped).
set -euo pipefail
export LC_ALL=C
base=$1 out=$2 android_all=$3
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
work=$out/aapt gen=$out/generated-sources/aapt
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$work" "$gen"
mkdir -p "$work/aar" "$work/res" "$gen" "$out/classes" "$out/test-classes"

# 1. AAR classes
for scope in main test; do
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  for aar in "$out/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$work/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
  done
  rm -rf "$dest/module-info.class" "$dest/META-INF/versions" "$dest/META-INF/MANIFEST.MF"
done

# 2. AAR resources (a copy: aapt 10 does not know aapt2's <id name="x"/>) and R packages
res_args=() pkgs=()
for d in "$work"/aar/*/; do
  d=${d%/} name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$work/res/$name"; res_args+=(-S "$work/res/$name")
  fi
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi   # its code reads R fields
done
find "$work/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

#    android: attributes newer than the API-29 framework-res (android:lStar, API 31) are declared with
#    their real ids (from android-all's android.R$attr) in a tiny extra "android" package, fwext.apk.
aapt dump resources "$fw" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' |
  sort -u > "$work/framework-attrs.txt"
javap -constants -cp "$android_all" 'android.R$attr' |
  sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | sort > "$work/android-all-attrs.txt"
{ grep -rhoE 'android:[A-Za-z_][A-Za-z0-9_]*' "$work/res" || true; } | sed 's/^android://' | sort -u |
  comm -23 - "$work/framework-attrs.txt" | join - "$work/android-all-attrs.txt" > "$work/newer-attrs.txt" || true
fwext=()
if [ -s "$work/newer-attrs.txt" ]; then
  mkdir -p "$work/fwext/res/values"
  echo '<manifest package="android"/>' > "$work/fwext/AndroidManifest.xml"
  awk 'BEGIN { print "<resources>" } END { print "</resources>" }
       { printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"%s\"/>\n", $1, $1, $2 }' \
    "$work/newer-attrs.txt" > "$work/fwext/res/values/attrs.xml"
  aapt package -f -x -M "$work/fwext/AndroidManifest.xml" -S "$work/fwext/res" -F "$work/fwext.apk"
  fwext=(-I "$work/fwext.apk")
fi

# 3. the app's own R.java -> public.xml (R field names have '_' where style names have '.')
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
app_r=$base/src/main/java/${app_pkg//.//}/R.java
pub=()
if [ -f "$app_r" ]; then
  mkdir -p "$work/public/values"
  { grep -rhoE 'name="[^"]*\.[^"]*"' "$base/src/main/res"/values* 2>/dev/null || true; } |
    sed 's/^name="\(.*\)"$/\1/' | sort -u > "$work/dotted-names.txt"
  awk 'BEGIN { print "<resources>" } END { print "</resources>" }
    FILENAME == ARGV[1] { u = $0; gsub(/\./, "_", u); real[u] = $0; next }
    /class[ \t]+[A-Za-z0-9_]+/ { s = $0; sub(/.*class[ \t]+/, "", s); sub(/[^A-Za-z0-9_].*/, "", s); if (s != "R") type = s }
    type != "" && type != "styleable" && /static[ \t]+(final[ \t]+)?int[ \t]+[A-Za-z0-9_]+[ \t]*=/ {
      s = $0; sub(/.*static[ \t]+(final[ \t]+)?int[ \t]+/, "", s); n = s; sub(/[ \t]*=.*/, "", n)
      v = s; sub(/^[^=]*=[ \t]*/, "", v); sub(/[ \t]*;.*/, "", v)
      if (n in real) n = real[n]
      if (type == "id") printf "<item type=\"id\" name=\"%s\"/>\n", n   # aapt 10 wants ids defined here
      printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, n, v
    }' "$work/dotted-names.txt" "$app_r" > "$work/public/values/public.xml"
  pub=(-S "$work/public")
fi

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
if ! aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" "${fwext[@]}" \
    "${pub[@]}" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -J "$gen" ${extra:+--extra-packages "$extra"} -F "$work/resources.ap_" > "$work/aapt.log" 2>&1; then
  cat "$work/aapt.log" >&2; exit 1
fi
if [ -f "$app_r" ]; then rm -f "$gen/${app_pkg//.//}/R.java"; fi
