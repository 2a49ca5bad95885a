#!/bin/bash
# The Android part of the Maven build (antrun, phase generate-sources), after maven-dependency-plugin
# copied the AAR files to target/aars (compile+runtime) and target/aars-test (test only):
#   * AAR classes.jar + libs/*.jar  -> target/classes, target/test-classes (so both compilers and surefire see them)
#   * app res + every AAR's res     -> target/resources.ap_ (Debian's aapt 1, API-29 framework) for Robolectric
#   * R.java for every library package, same ids -> target/generated-sources/aapt
# Needs: aapt, android-framework-res, unzip (Debian packages).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AAR=$T/aar
GEN=$T/generated-sources/aapt
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.melneto.mstojs2
for tool in aapt unzip; do command -v $tool >/dev/null || { echo "missing $tool: apt-get install aapt android-framework-res unzip"; exit 1; }; done
[ -f "$FW" ] || { echo "missing $FW: apt-get install android-framework-res"; exit 1; }

# 0. Unpack each AAR into its own dir; its classes go where javac, kotlinc and surefire look.
rm -rf "$AAR" && mkdir -p "$AAR"
for aar in $T/aars/*.aar $T/aars-test/*.aar; do
  if [ ! -e "$aar" ]; then continue; fi
  d=$AAR/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in $T/aars-test/*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  case $aar in $T/aars-test/*) rm -rf "$d" ;; esac    # test AARs: classes only
done
rm -rf $T/classes/module-info.class $T/classes/META-INF/versions $T/test-classes/module-info.class

# 1. Newer AARs are written for aapt2.  Rewrite what aapt 1 cannot read; all but (a) keep the meaning.
#    (a) drop resource dirs qualified -v30 and up: they need framework symbols newer than API 29
#        (android:lStar, @android:color/system_*).  At run time the unqualified variants are used.
#    (b) <id name="x"/>                 -> <item type="id" name="x"/>
#    (c) <dimen name="x">30%</dimen>    -> <item type="dimen" name="x">30%</item>
#    (d) <attr format=".." name="android:x"/> in a styleable -> no format (aapt 1: "already defined")
#    (e) "@id/x" -> "@+id/x"              (forward references inside a layout)
#    (f) <macro> (aapt2 only)           -> inlined at each @macro/ use
for res in "$AAR"/*/res; do
  find "$res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  script=$res/../aapt1.sed
  {
    echo 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g'
    echo 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item type="dimen" name="\1">\2</item>#g'
    echo 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g'
    echo 's#"@id/#"@+id/#g'
    cat "$res"/values*/*.xml | sed -n -E 's#^ *<macro name="([^"]+)">([^<]*)</macro>.*#s%@macro/\1([<"])%\2\\1%g#p'
    echo '/^ *<macro name=/d'
  } > "$script"
  find "$res" -name '*.xml' -exec sed -i -E -f "$script" {} +
done

# 2. android:lStar (API 31) is named by androidx.core's ColorStateListItem styleable and read by its code,
#    so its R field must exist.  A one-attr "android" package gives aapt the symbol at its real id
#    (android.R.attr.lStar = 0x01010647); no framework id changes.
STUB=$T/android-stub
mkdir -p "$STUB/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
cat > "$STUB/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB.apk"

# 3. One aapt run: app res first (it wins over libraries), then each AAR's res as overlay.
#    Every AAR package with an R.txt gets its own R class (--extra-packages) with the same ids.
S=() PKGS=() A=()
if [ -d src/main/assets ]; then A=(-A src/main/assets); fi
for d in "$AAR"/*/; do
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$GEN" && mkdir -p "$GEN"
status=0
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" -I "$STUB.apk" \
  -S src/main/res "${S[@]}" "${A[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$GEN" -F $T/resources.ap_ > $T/aapt.log 2>&1 || status=$?
# the stub makes aapt warn (harmlessly) about the lStar lookups; show everything else
grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' -e 'has no default translation' $T/aapt.log || true
if grep -q 'First type is not attr' $T/aapt.log; then
  echo "hint: some resource type has no <public> entry in res/values/public.xml; aapt 1 then puts it at type 0x01,"
  echo "      which must be attr or empty. Pin one entry of every type (library-only types too)."
fi
[ $status -eq 0 ] || { echo "aapt failed ($status)"; exit $status; }

# 4. The app's own R stays hand-written (src/main/java); keep aapt's copy aside for comparison.
mv "$GEN/${APP_PKG//.//}/R.java" $T/R-aapt.java
echo "aapt: $T/resources.ap_, R for ${#PKGS[@]} library packages"
