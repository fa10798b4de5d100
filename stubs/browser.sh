#!/bin/sh
# Stand-in for the desktop's web browser (set as BROWSER for xdg-open): records each address it is
# given in stubs/run/browsed.txt instead of opening it.
D=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$D/run" && echo "$1" >> "$D/run/browsed.txt"
