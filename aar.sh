#!/usr/bin/env bash
# Run by Maven (antrun) after maven-dependency-plugin copied the AARs to target/aar: puts their classes into
# target/classes, packages the app's resources with theirs by Debian's aapt into target/app.apk (which Robolectric
# loads) and compiles the R classes of the library packages. The app's own R is src/main/java's R.java.
set -e
cd target
res= pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d classes; done
  [ ! -d $dir/res ] || res="$res -S $dir/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
# aapt 1 wants ids as <item type="id">, and has no android:lStar (API 31)
find aar -path '*/res/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
  -e '/<attr name="android:lStar"\/>/d' {} +
rm -rf gen && mkdir gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk --extra-packages ${pkgs#:}
javac -nowarn -d classes $(find gen -name R.java -not -path '*/com/seltetix/*')
