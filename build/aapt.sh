#!/usr/bin/env bash
# Recursos Android sin Gradle: desempaqueta las AAR que Maven copió en target/aar/{main,test},
# pasa sus clases a target/classes (las de test a target/test-classes) y genera con un único
# `aapt package` el R de la app, el de com.caltenor.common y el de cada librería (mismos ids),
# más target/resources.ap_ que usa Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aar-x; GEN=$T/generated-sources/aapt
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" $T/classes $T/test-classes
res=(); pkgs=com.caltenor.common
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar); out=$T/classes
  if [[ $aar == */test/* ]]; then [[ -e $T/aar/main/$n.aar ]] && continue; out=$T/test-classes; fi
  unzip -qo "$aar" -d "$X/$n"
  # con su META-INF/*.kotlin_module: sin él kotlinc no ve funciones de extensión como drawToBitmap
  for jar in "$X/$n"/classes.jar "$X/$n"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$out"; done
  [[ $out == $T/classes ]] || continue
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$n/AndroidManifest.xml" | head -1)
  if [[ -d $X/$n/res ]]; then
    # aapt 1 no entiende el <id name="x"/> que escribe aapt2
    find "$X/$n/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$X/$n/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$GEN" --extra-packages "$pkgs" -F $T/resources.ap_
