#!/usr/bin/env bash
# The Android build steps Maven has no plugin for here (run by exec-maven-plugin in generate-sources):
# puts each AAR's classes into target/classes, links src/main/res with the AARs' resources against
# Debian's framework-res.apk into target/resources.ap_, and writes the libraries' R classes. The app's
# R is the committed src/main/java/.../R.java: its ids are given to aapt2 as stable ids and checked.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
R_JAVA=src/main/java/cl/lormenex/heartbeat/R.java
GEN=$T/generated-sources/aapt
rm -rf $T/aar $T/flat $GEN
mkdir -p $T/aar $T/flat $T/classes $GEN

overlays=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../aars/$name.aar")
    if [ -f "$dir/classes.jar" ]; then (cd $T/classes && jar xf "../aar/$name/classes.jar"); fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
        overlays+=(-R "$T/flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
rm -rf $T/classes/META-INF

aapt2 compile --dir src/main/res -o $T/flat/app.zip

# cl.lormenex.heartbeat:layout/activity_main = 0x7f0b0020, one line for each field of R.java
awk '/static final class/ { type = $5 }
     /public static int/ { v = $6; sub(";", "", v); printf "cl.lormenex.heartbeat:%s/%s = 0x%08x\n", type, $4, v }' \
    $R_JAVA > $T/stable-ids.txt

aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    $T/flat/app.zip "${overlays[@]}" --stable-ids $T/stable-ids.txt \
    --java $GEN --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $GEN/cl/lormenex/heartbeat/R.java

# Every resource of R.java that the table holds must carry R.java's id, and one that the code uses
# must be there.
aapt2 dump resources $T/resources.ap_ | awk '$1 == "resource" { print "cl.lormenex.heartbeat:" $3 " = " $2 }' > $T/linked-ids.txt
status=0
while read -r full eq id; do
    linked=$(awk -v n="$full" '$1 == n { print $3 }' $T/linked-ids.txt)
    ref=${full#cl.lormenex.heartbeat:}
    if [ -n "$linked" ] && [ "$linked" != "$id" ]; then
        echo "android.sh: $ref is $linked in the table, $id in R.java" >&2; status=1
    elif [ -z "$linked" ] && grep -rqw --exclude=R.java "R\.${ref%/*}\.${ref#*/}" src/main/java; then
        echo "android.sh: $ref is used by the code but is not in the table" >&2; status=1
    fi
done < $T/stable-ids.txt
exit $status
