#!/bin/bash
# Builds the stand-in native libraries (libSHA256.so, libDECRYPT.so) for this machine into target/native.
set -e
out=target/native; mkdir -p $out
jdk=$(dirname $(dirname $(readlink -f $(which javac))))
for lib in SHA256:sha256 DECRYPT:decrypt; do
  gcc -shared -fPIC -O2 -I$jdk/include -I$jdk/include/linux -o $out/lib${lib%%:*}.so stubs/native/${lib##*:}.c -lcrypto
done
