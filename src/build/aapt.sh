#!/usr/bin/env bash
# Unpacks the AARs that the pom copies to target/aar (classes to target/classes, test AARs' classes
# to target/test-classes), links the app's and the AARs' resources with Debian's aapt into
# target/app.ap_ (Robolectric loads it, see test_config.properties) and compiles the libraries'
# R classes. The app's own R.java stays the one in src/main/java; res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
args=() pkgs=()
for f in $t/aar/*.aar $t/aar-test/*.aar; do
  d=${f%.aar}
  out=$t/classes
  case $f in $t/aar-test/*) out=$t/test-classes ;; esac
  rm -rf "$d" && mkdir -p "$out" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  [ "$out" = $t/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 10 knows neither <id name=...> nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/lStar/d' {} +
    args+=(-S "$d/res")
  fi
done
rm -rf $t/r && mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/r/com/example/smileautomationhelper/v2/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
