#!/usr/bin/env bash
# Run by the Maven build (generate-sources), from the project's root. It puts the classes of the
# unpacked AARs on the class paths, makes R and the compiled resource package with Debian's aapt,
# tells Robolectric where they are, and builds the native stand-ins of stubs/native with gcc.
# Environment: AARS (AAR files in main/ and test/, each unpacked beside itself), OUT (target), NATIVE (folder
# of the .so files), FRAMEWORK_RES (framework-res.apk), JAVA_HOME (for the JNI headers).
set -euo pipefail

mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/r" "$NATIVE"

unpack_classes() { # $1: folder of AAR files, $2: class folder
  for file in "$1"/*.aar; do
    aar="${file%.aar}/"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d "$2" || [ $? -eq 11 ]; }
    done
  done
  return 0
}
unpack_classes "$AARS/main" "$OUT/classes"
[ -d "$AARS/test" ] && unpack_classes "$AARS/test" "$OUT/test-classes"

# Library resources go in as overlays; each library whose code reads its own R gets it generated.
# androidx.core (which Fresco needs for its classes) is left out: its attributes clash with those of
# the support library's support-compat, and no code here reads its R.
res_args=() packages=()
for aar in "$AARS"/main/*/; do
  case "$aar" in */androidx.*) continue ;; esac
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -J "$OUT/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$FRAMEWORK_RES" --extra-packages "$extra" -F "$OUT/mobiledslr.ap_"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$OUT/mobiledslr.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mellaro.shared
EOF

# Native stand-ins: stubs/native/<library>/*.c becomes lib<library>.so.
jni=(-I "$JAVA_HOME/include" -I "$JAVA_HOME/include/linux")
for dir in stubs/native/*/; do
  [ -d "$dir" ] || continue
  lib=$(basename "$dir")
  gcc -shared -fPIC -O2 -Wall "${jni[@]}" -o "$NATIVE/lib$lib.so" "$dir"*.c -lm -lpthread
done
