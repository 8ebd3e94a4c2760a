#!/usr/bin/env bash
# Compiles the stand-ins of the player's native libraries (stubs/native/*.c) with gcc into target/native,
# where System.loadLibrary finds them through java.library.path (surefire's argLine; set it likewise for
# any other run: -Djava.library.path=target/native). The PKCS12 client certificate that libuitvenc hands
# out is made here once, by keytool. Argument: the JDK home (for jni.h); default: the one of javac.
set -eu
jh=${1:-}
[ -n "$jh" ] && [ -f "$jh/include/jni.h" ] || jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
out=target/native; gen=$out/gen
mkdir -p $gen
if [ ! -f $gen/certs.h ]; then
  pw=standin-p12
  rm -f $gen/client.p12 $gen/ca.der
  "$jh/bin/keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in client,O=stand-in" \
    -storetype PKCS12 -keystore $gen/client.p12 -storepass $pw -keypass $pw >/dev/null
  "$jh/bin/keytool" -exportcert -alias standin -keystore $gen/client.p12 -storepass $pw -file $gen/ca.der >/dev/null
  { echo "#define STANDIN_P12_PASSWORD \"$pw\""
    echo "#define STANDIN_P12_BASE64 \"$(base64 -w0 $gen/client.p12)\""
    echo "#define STANDIN_CA_BASE64 \"$(base64 -w0 $gen/ca.der)\""; } > $gen/certs.h.tmp
  mv $gen/certs.h.tmp $gen/certs.h
fi
cc=(gcc -shared -fPIC -O2 -Wall -pthread -I"$jh/include" -I"$jh/include/linux" -Istubs/native -I$gen)
# build <name> <sources>: lib<name>.so, again only when a source is newer
build() {
  local so=$out/lib$1.so; shift
  if [ ! -f $so ] || [ -n "$(find stubs/native $gen/certs.h -newer $so)" ]; then "${cc[@]}" -o $so "$@"; fi
}
build uitvsock stubs/native/uitvsock.c stubs/native/mc.c
build uitvenc stubs/native/uitvenc.c
build itvdrmmc stubs/native/itvdrmmc.c stubs/native/mc.c
for n in glib-2.0 gthread-2.0 drmtsmux; do build $n stubs/native/support.c; done
