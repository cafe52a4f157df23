#!/bin/bash
# Called by the pom (antrun, generate-sources), after dependency:copy-dependencies.
# 1. unpacks target/{aar-files,test-aar-files}/*.aar into target/{aars,test-aars}/<name>/
# 2. compiles app + AAR resources with aapt (v1) into target/resources.ap_ and writes R.java for the
#    app package and (--extra-packages) for every AAR package whose R.txt is non-empty, since
#    library code reads its own <pkg>.R fields at run time.
# usage: aapt-gen.sh <project.build.directory> <framework-res.apk> <project.basedir>
set -euo pipefail
T=$1; FW=$2; BASE=$3
for kind in aars test-aars; do
  rm -rf "$T/$kind"; mkdir -p "$T/$kind"
  for f in "$T/${kind%s}-files"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/$kind/$(basename "$f" .aar)"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  done
done
# aapt v1 does not know aapt2's <id name=".."/> shorthand, nor a format= on an android: attr in a styleable
find "$T/aars" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
# aapt v1 rejects forward references to ids declared later in a layout: make every @id/ an @+id/
find "$T/aars" -path '*/res/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
OUT=$T/generated-sources/r
rm -rf "$OUT"; mkdir -p "$OUT"
res=(-S "$BASE/src/main/res"); pkgs=()
for d in "$T"/aars/*/; do
  [ -d "${d}res" ] && res+=(-S "${d}res")
  if [ -s "${d}R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -A "$BASE/src/main/assets" "${res[@]}" -I "$FW" \
  --extra-packages "$extra" -J "$OUT" -F "$T/resources.ap_"
