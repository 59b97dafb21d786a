#!/usr/bin/env bash
# Makes R and the resource package (target/resources.ap_) with Debian's aapt 1 from src/main/res and
# the res/ of the AARs that Maven copied to target/aars, and unpacks the AARs' classes into
# target/classes. Library code reads its own R classes: each gets one whose nested classes extend
# the app's.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; L=$T/aar-res; G=$T/generated-sources/r
rm -rf "$L" "$G"; mkdir -p "$L" "$G" "$T/classes"
res=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  d=$L/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -qo "$aar" -d "$d" 'classes.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[0-9]*
  find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
    -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
    -e 's/<attr name="android:lStar"/<attr format="float" name="android_lStar"/g'
  find "$d/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's/"@id\//"@+id\//g'
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" -F "$T/resources.ap_"
app=$G/galletix/Admin/R.java
sed -i 's/public static final class/public static class/' "$app"
kinds=$(sed -n 's/.*public static class \([a-z_]*\) .*/\1/p' "$app")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = galletix.Admin ] && continue
  mkdir -p "$G/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends galletix.Admin.R.$k {}"; done
    echo "}"; } > "$G/${p//.//}/R.java"
done
