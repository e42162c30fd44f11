#!/usr/bin/env bash
# Run by Maven at generate-sources (exec-maven-plugin). Maven copies the AARs to target/aars at
# initialize; this unpacks each one, puts its classes.jar and libs/*.jar contents into
# target/classes, rewrites its res/ into a form Debian's aapt (v1) reads, and runs aapt over the
# app's resources and theirs: R for every package into target/generated-sources/r, and the
# resource apk target/resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"

# Packages of this project whose code uses R.
PACKAGES="io.openim.android.ouicore:io.openim.android.ouiconversation:io.openim.android.ouicontact:io.openim.android.ouigroup:io.openim.android.ouicalling"
RES_ARGS=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' 'module-info.class' 2>/dev/null \
      || [ $? -eq 11 ]
  done
  # The old support library and android.arch AARs are there for their classes only (ARouter
  # names android.support.v4 types); their resources repeat AndroidX's.
  if grep -q 'package="android\.\(support\|arch\)' "$dir/AndroidManifest.xml"; then continue; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES="$PACKAGES:$pkg"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows the framework of API 29: drop folders for API 30 and newer and the attributes
    # that came with them; rewrite the newer forms it cannot read.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item name="\1" type="dimen">\2</item>|g' \
      -e 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g' \
      -e 's/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g' \
      -e '/<item name="android:lStar"/d' \
      -e '/<attr name="android:lStar"/d' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's/ android:lStar="[^"]*"//g' {} +
    # <macro> (AAPT2 only): each @macro/ reference takes the macro's value.
    macros=$(sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1"#\2"#g;s#@macro/\1<#\2<#g|p' "$dir"/res/values/*.xml)
    if [ -n "$macros" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -e "$macros" -e '/<macro /d' {} +
    fi
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    RES_ARGS+=(-S "$dir/res")
  fi
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$PACKAGES" \
  -F "$T/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar (an API 31 attribute that aapt v1 does
# not know and that was dropped above): put it back into that styleable, where the SDK that
# runs the app finds it.
find "$T/generated-sources/r" -name R.java -exec perl -0pi -e \
  's/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x0101063d,/;
   s/(ColorStateListItem_(?:alpha|lStar) = )(\d+)/$1.($2+1)/ge;
   s/(\n(\s*)public static (?:final )?int ColorStateListItem_alpha)/\n$2public static final int ColorStateListItem_android_lStar = 2;$1/' {} +
# The given R.java files under src/main/java stay out of javac by the pattern
# io/openim/android/*/R.java; aapt's R for those packages moves one folder down so that the
# pattern leaves it in, and javac takes it before the given file on the source path.
for p in demo ouicore ouiconversation ouicontact ouigroup ouicalling; do
  mkdir -p "$T/generated-sources/r/io/openim/android/$p/aapt"
  mv "$T/generated-sources/r/io/openim/android/$p/R.java" "$T/generated-sources/r/io/openim/android/$p/aapt/R.java"
done
