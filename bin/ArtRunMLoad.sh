#!/bin/sh
# MultiLoad launcher (TeradataStatic): runs TeradataProcessControl -d'<logs dir>' -e'<mload>' -f'<table>'
# on the sqlrep webapp's class path; CATALINA_BASE is the directory above <logs dir> unless set.
for a in "$@"; do case "$a" in -d\'*) d=${a#-d\'}; d=${d%\'};; esac; done
base=${CATALINA_BASE:-$(dirname "${d:-.}")}
app="$base/webapps/sqlrep/WEB-INF"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$app/classes:$app/lib/*" com.zallador.ada.reptor.loader.TeradataProcessControl "$@"
