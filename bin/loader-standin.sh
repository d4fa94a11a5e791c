#!/bin/sh
# Stand-in for a database's load program that is not on this machine (sqlldr, bcp, db2cmd, mload):
# appends its arguments, the files they name and a file given as standard input to <this script>.log,
# then exits 0. For bcp's "format" call it copies <this script>.fmt, if there, as the format file.
log="$0.log"
echo "args: $*" >> "$log"
for a in "$@"; do f=${a#*=}; f=${f#-[a-z]}; f=${f#\'}; f=${f%\'}; [ -f "$f" ] && echo "file: $f" >> "$log"; done
[ -f /dev/stdin ] && { echo "stdin:"; cat; } >> "$log"
[ "$2" = format ] && [ -f "$0.fmt" ] && cp "$0.fmt" "${4#-f}"
exit 0
