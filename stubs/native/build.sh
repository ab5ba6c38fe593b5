#!/bin/sh
# Stand-in build: compiles every stubs/native/*.c into OUTDIR/libnativelib.so (ldap.c links Debian's
# OpenLDAP client library, libldap-dev) and makes empty libraries for the other names
# Utils.loadCPLibraries loads.
# usage: sh stubs/native/build.sh OUTDIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: build.sh OUTDIR}
mkdir -p "$out"
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
os=$(ls -d "$JAVA_HOME"/include/*/ 2>/dev/null | head -n 1)
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$os" -o "$out/libnativelib.so" "$here"/*.c -lldap -llber -lpthread
echo 'void stand_in_empty_library(void) {}' > "$out/empty.c"
for lib in cpccrypto cpcssl vsshcommon vsshencoder vsshdecoder vpx cpcldap cpcxmpp; do
	gcc -shared -fPIC -o "$out/lib$lib.so" "$out/empty.c"
done
rm -f "$out/empty.c"
