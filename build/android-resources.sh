#!/usr/bin/env bash
# The Android part of the build (Maven knows no AARs): unpacks the resolved AARs, puts their classes on the class
# paths, compiles the resources with Debian's aapt and writes R for the app and for every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf "$T/aars" "$T/generated-sources/r" && mkdir -p "$T/aars/main" "$T/aars/test" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_dirs=()
unpack() { # $1 = list file, $2 = main|test, $3 = classes dir
  { tr ":" "\n" < "$T/aar-$2.txt"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    local d="$T/aars/$2/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$3" >/dev/null
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$3" >/dev/null; done
    echo "$d"
  done
}
mapfile -t main_aars < <(unpack main main "$T/classes")
unpack test test "$T/test-classes" >/dev/null

for d in "${main_aars[@]}"; do
  [ -d "$d/res" ] || continue
  # aapt1 fix-ups on the unpacked copies only
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res_dirs+=(-S "$d/res")
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/resources.ap_"

# R for each library package, with the values aapt gave the app (what the Android Gradle plugin does)
for d in "${main_aars[@]}"; do
  [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" = "market.veepee.thunda" ] && continue
  out="$T/generated-sources/r/${pkg//.//}/R.java"
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); app[k] = v; next }
    { k = $2 " " $3; t[$2] = 1; v = (k in app) ? app[k] : ($1 == "int[]" ? "{ }" : "0")
      body[$2] = body[$2] "    public static " $1 " " $3 " = " v ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (ty in t) print "  public static final class " ty " {\n" body[ty] "  }"
          print "}" }' "$T/R.txt" "$d/R.txt" > "$out"
done
