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
# Media3's Transformer gives way to its stand-in (stubs/transformer); the rest of media3-transformer stays.
rm -f "$ziel"/classes/androidx/media3/transformer/Transformer.class "$ziel"/classes/androidx/media3/transformer/Transformer\$*.class

# Resources: R.java stays the one R class, so its ids become aapt2's stable ids.
mkdir -p "$ziel/res"
awk '/static final class/ { typ = $5 }
     /0x7f/ { name = $4; wert = $6; sub(/;/, "", wert)
              if (typ == "style") gsub(/_/, ".", name)
              print "de.garvadex.guard:" typ "/" name " = " wert }' \
  src/main/java/de/garvadex/guard/R.java > "$ziel/res/stable-ids.txt"
aapt2 compile --dir src/main/res -o "$ziel/res/compiled.zip"
# The resources that androidx.startup and WorkManager read at run time join the app's, as a merge
# puts them there (the meta-data value "androidx.startup", WorkManager's test-database switch).
for aar in "$ziel"/aar/startup-runtime-*.aar "$ziel"/aar/work-runtime-*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" 'res/*' -d "$ziel/res/$name"
  aapt2 compile --dir "$ziel/res/$name/res" -o "$ziel/res/$name.zip"
done
aapt2 link -o "$ziel/res/guard.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids "$ziel/res/stable-ids.txt" --emit-ids "$ziel/res/ids.txt" \
  "$ziel/res/compiled.zip" "$ziel"/res/*-runtime-*.zip

# An AAR's R class is made when the app is built. Ours holds each library's int resources under
# ids of their own (0x7e......), enough for the tags and lookups the libraries' code makes; a
# resource that is in the app's resources keeps the id it has there.
nummer=0
for aar in "$ziel"/aar/*.aar; do
  paket=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
  rtxt=$(unzip -p "$aar" R.txt 2>/dev/null | grep '^int [a-z]' | grep -v '^int styleable') || true
  [ -n "$paket" ] && [ -n "$rtxt" ] || continue
  mkdir -p "$ziel/quellen/${paket//.//}"
  nummer=$(echo "$rtxt" | sort -k2,2 -s | awk -v paket="$paket" -v n="$nummer" -v datei="$ziel/quellen/${paket//.//}/R.java" \
      -v ids="$ziel/res/ids.txt" '
    BEGIN { print "package " paket ";\npublic final class R {" > datei
            while ((getline z < ids) > 0) { split(z, t, /[:=] */); sub(/ $/, "", t[2]); id[t[2]] = t[3] } }
    $2 != typ { if (typ != "") print "  }" > datei; typ = $2; print "  public static final class " typ " {" > datei }
    ($2 "/" $3) in id { printf "    public static int %s = %s;\n", $3, id[$2 "/" $3] > datei; next }
    { printf "    public static int %s = 0x%x;\n", $3, 2113929216 + n++ > datei }
    END { print "  }\n}" > datei; print n }')
done

# The native MLS stand-in, found by JNA through jna.library.path (surefire).
make -s -C stubs/garvadex_mls libgarvadex_mls.so

# SQLCipher's native library, loaded by Datenbank: an empty stand-in (see stubs/sqlcipher).
mkdir -p "$ziel/native"
gcc -shared -fPIC -o "$ziel/native/libsqlcipher.so" stubs/sqlcipher/libsqlcipher.c
