#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs' classes and compiles the app's and the AARs' resources
# with Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -euo pipefail
t=target
gen=$t/generated-sources/aapt
rm -rf $t/aar-x $gen
mkdir -p $t/aar-x $gen $t/classes $t/test-classes
res=()
pkgs=()
for aar in $(find $t/aars $t/test-aars -name '*.aar' | sort); do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    case $aar in $t/test-aars/*) out=$t/test-classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ -d "$d/res" ] && [ $out = $t/classes ]; then
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $gen --extra-packages "$extra" -F $t/resources.ap_
# The hand-written R.java is the app's R; aapt's own is kept aside.
mv $gen/com/example/hubiapp/R.java $t/aapt-R.java
