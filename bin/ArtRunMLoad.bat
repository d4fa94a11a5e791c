@ECHO OFF
REM MultiLoad launcher (TeradataStatic): runs TeradataProcessControl with the given -d -e -f arguments
REM on the class path of the sqlrep webapp under CATALINA_BASE.
SET "APP=%CATALINA_BASE%\webapps\sqlrep\WEB-INF"
java -cp "%APP%\classes;%APP%\lib\*" com.zallador.ada.reptor.loader.TeradataProcessControl %*
