#!/usr/bin/env bash
# Build steps Maven has no plugin for: the AARs' classes, the packaged resources for Robolectric,
# and the native MLS stand-in. Called by pom.xml with the target folder.
set -euo pipefail
ziel=$1
cd "$(dirname "$0")/.."

# Each AAR's classes.jar: main AARs into target/classes, Robolectric's test AARs beside it.
mkdir -p "$ziel/classes" "$ziel/aar-test"
for aar in "$ziel"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  case "$name" in
    monitor-*|espresso-idling-resource-*) unzip -p "$aar" classes.jar > "$ziel/aar-test/${name%-*}.jar" ;;
    *) unzip -p "$aar" classes.jar > "$ziel/aar/$name.jar"; unzip -qo "$ziel/aar/$name.jar" -d "$ziel/classes" -x 'META-INF/*' ;;
  esac
done

# Resources: R.java stays the one R class, so its ids become aapt2's stable ids.
mkdir -p "$ziel/res"
awk '/static final class/ { typ = $5 }
     /0x7f/ { name = $4; wert = $6; sub(/;/, "", wert)
              if (typ == "style") gsub(/_/, ".", name)
              print "de.garvadex.guard:" typ "/" name " = " wert }' \
  src/main/java/de/garvadex/guard/R.java > "$ziel/res/stable-ids.txt"
aapt2 compile --dir src/main/res -o "$ziel/res/compiled.zip"
aapt2 link -o "$ziel/res/guard.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids "$ziel/res/stable-ids.txt" "$ziel/res/compiled.zip"

# The native MLS stand-in, found by JNA through jna.library.path (surefire).
make -s -C stubs/garvadex_mls libgarvadex_mls.so

# SQLCipher's native library, loaded by Datenbank: an empty stand-in (see stubs/sqlcipher).
mkdir -p "$ziel/native"
gcc -shared -fPIC -o "$ziel/native/libsqlcipher.so" stubs/sqlcipher/libsqlcipher.c
