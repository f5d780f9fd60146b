#!/bin/sh
# Installs the stand-in Objectivity/DB admin tools and the solvelor schema where
# solvelor.database.PlatformDescription looks for them on Linux (needs root).
set -e
here=$(cd "$(dirname "$0")" && pwd)
install -d /usr/object/linux86_64/bin /usr/solvelor
install -m 755 "$here/bin/oonewfd" "$here/bin/ooschemaupgrade" "$here/bin/oodeletefd" /usr/object/linux86_64/bin/
install -m 644 "$here/../src/main/resources/solvelor.schema" /usr/solvelor/
