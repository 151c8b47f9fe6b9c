# Unpacks the AARs that Maven copied to target/aar, builds the resources with aapt into target/alanbya.apk
# and compiles the R classes into target/classes.
set -e
t=target; s=; p=
rm -rf $t/aar-x $t/gen; mkdir -p $t/aar-x $t/gen $t/classes
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ -d $d/res ] || continue
  [ ! -f $d/res/values/values.xml ] || sed -i 's/<id name=/<item type="id" name=/g' $d/res/values/values.xml
  s="$s -S $d/res"; p="$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt p -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $s -m -J $t/gen -F $t/alanbya.apk --extra-packages ${p#:}
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
