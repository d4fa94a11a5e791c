#!/bin/sh
# Stand-in for a database's load program that is not on this machine (sqlldr, bcp, db2cmd, mload):
# appends its arguments, the files they name and a file given as standard input to
# $LOADER_STANDIN_LOG (default: this script's path + .log), then exits 0.
log=${LOADER_STANDIN_LOG:-$0.log}
echo "args: $*" >> "$log"
for a in "$@"; do f=${a#*=}; f=${f#-[a-z]}; f=${f#\'}; f=${f%\'}; [ -f "$f" ] && echo "file: $f" >> "$log"; done
[ -f /dev/stdin ] && { echo "stdin:"; cat; } >> "$log"
exit 0
