#!/bin/bash
# Fetches the Android libraries of android-deps.txt (the last two are Robolectric's own AARs),
# unpacks their classes into target/classes, makes R with Debian's aapt and writes Robolectric's config.
set -e
T=target
if [ ! -d $T/deps/lib ]; then
    mkdir -p $T/deps
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>deps</groupId><artifactId>deps</artifactId>'
        echo '<version>1</version><dependencies>'
        while IFS=: read -r g a v t; do
            echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
            echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
        done < android-deps.txt
        echo '</dependencies></project>'
    } > $T/deps/pom.xml
    mvn -q -B -f $T/deps/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
fi
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
for f in $T/deps/lib/*.jar; do
    unzip -qo "$f" -d $T/classes -x 'META-INF/*'
done
args=() pkgs=()
for f in $T/deps/lib/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec perl -pi -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
            s#(<attr\b[^>]*>)#my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t#ge' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/gen \
    -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ellator.radio.iranianmusic
EOT
