#!/bin/sh
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied all AARs to target/aar/*.aar. Needs unzip and aapt on the PATH.
#  - explodes each AAR to target/aar/<name>/
#  - unzips each classes.jar into target/classes (so javac and surefire see it)
#  - aapt: target/generated-sources/r/**/R.java (app + every library package)
#          and target/resources.ap_ (compiled resources + manifest for Robolectric)
#  - a TLS key for the custom app's server stand-in (target/stub-tls.p12)
set -e
cd "$(dirname "$0")"
res=""; pkgs=""
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  # androidx 1.0.0 AARs are jetified copies of support 28.0.0: same attrs -> aapt errors
  case "$dir" in
    */androidx.*) ;;
    *) if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi ;;
  esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case ":$pkgs:" in *":$pkg:"*) ;; *) pkgs="$pkgs:$pkg" ;; esac
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res \
  -J target/generated-sources/r \
  -F target/resources.ap_ \
  --extra-packages "${pkgs#:}"

[ -f target/stub-tls.p12 ] || keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 \
  -alias stub -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 \
  -keystore target/stub-tls.p12 -storetype PKCS12 -storepass changeit -keypass changeit
