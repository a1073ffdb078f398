#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class paths, their res for aapt), then runs aapt
# to make R.java for the app and every library package and the resources apk Robolectric reads.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resargs=(); packages=()
for kind in main test; do
	for aar in "$target/aars/$kind"/*.aar; do
		[ -e "$aar" ] || continue
		dir="${aar%.aar}"
		if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; fi
		dest="$target/classes"; [ "$kind" = test ] && dest="$target/test-classes"
		for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
			[ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
		done
		if [ "$kind" = main ]; then
			[ -d "$dir/res" ] && resargs+=(-S "$dir/res")
			pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
			[ -n "$pkg" ] && packages+=("$pkg")
		fi
	done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resargs[@]}" \
	-I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
