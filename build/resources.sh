#!/usr/bin/env bash
# Makes the support library's AARs usable by Maven and runs Debian's aapt: each AAR (copied to
# target/aars by maven-dependency-plugin) is unpacked, its classes.jar goes into target/classes, and
# aapt builds R (with each library's own R) and target/resources.ap_ from the app's and the AARs' res.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
res=() packages=()
for aar in "$out"/aars/*.aar; do
	dir="$out/aar/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' > /dev/null 2>&1
	fi
	if [ -d "$dir/res" ]; then
		res+=(-S "$dir/res")
	fi
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
if [ -d src/main/assets ]; then
	assets=(-A src/main/assets)
fi
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$out/generated-sources/r" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-F "$out/resources.ap_"
