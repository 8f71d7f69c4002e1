#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar, puts their classes into target/classes
# and makes R (for the app and each library package) and the resource apk with Debian's aapt.
set -e
export LC_ALL=C
R_DIR="$1"
X=target/aar-x
rm -rf "$X" "$R_DIR"
mkdir -p "$X" "$R_DIR" target/classes
RES=""
PKGS=""
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$X/$name"
    (cd "$X/$name" && jar xf "../../aar/$name.aar")
    for j in "$X/$name/classes.jar" "$X/$name"/libs/*.jar; do
        [ -f "$j" ] && (cd target/classes && jar xf "../../$j" && rm -rf META-INF)
    done
    [ -d "$X/$name/res" ] && RES="$RES -S $X/$name/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$name/AndroidManifest.xml" | head -1)
    # androidx/cardview/R.java is the project's own file, with its own ids
    [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && PKGS="$PKGS:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $RES -J "$R_DIR" --extra-packages "${PKGS#:}" -F target/resources.ap_
