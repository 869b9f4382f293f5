#!/bin/bash
# Unpacks each AAR under aar/<name>, merges its classes.jar and libs/*.jar into classes/ (the
# module's jar), and writes aar/packages (the libraries' packages) for aapt's --extra-packages.
set -euo pipefail
rm -rf aar && mkdir -p aar classes
packages=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] && (cd classes && jar xf "../$j")
  done
  # aapt 1 does not take the <id name="x"/> shorthand of newer AARs.
  [[ -d $d/res/values ]] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
  [[ -d $d/res && -n $(ls -A "$d/res") ]] &&
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf classes/META-INF/*.SF classes/META-INF/*.RSA classes/META-INF/*.DSA
(IFS=:; echo "${packages[*]}") > aar/packages
