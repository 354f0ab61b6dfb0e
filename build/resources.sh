#!/bin/bash
# Puts each unpacked AAR's classes on the class path, links the app's res/ with the AARs' res/ through
# Debian's aapt into a resource APK and R classes, writes Robolectric's test config, and makes the
# stand-in servers' TLS key.  Called by Maven (generate-sources) with the target folder.
set -e
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"; [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
done
for d in "$T"/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" || true; done
  # androidx's res/ repeats the support library's under other formats: link the support library's only
  case "$(basename "$d")" in androidx.*) continue;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
pkgs+=(sdk.adenda.lockscreen)
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$B/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -A "$B/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=com.norlenex.makemoney3
P
if [ ! -f "$T/stub-tls.p12" ]; then
  san=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' "$B/stubs/hosts")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$T/stub-tls.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
