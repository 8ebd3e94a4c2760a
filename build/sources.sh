#!/usr/bin/env bash
# Copies the sources of the build to target/src: src/main/java and the .java/.kt files of stubs/,
# less the files that build/excluded.txt lists (first-commit files not yet in the build).
set -eu
rm -rf target/src && mkdir -p target/src
cp -r src/main/java/. target/src/
[ ! -d stubs ] || (cd stubs && find . \( -name '*.java' -o -name '*.kt' \) -exec cp --parents {} ../target/src/ \;)
sed -e 's/#.*//' -e 's/[[:space:]]*$//' build/excluded.txt | grep -v '^$' | sed -e 's|^src/main/java/||' -e 's|^stubs/||' |
  (cd target/src && xargs -r rm -f --)
