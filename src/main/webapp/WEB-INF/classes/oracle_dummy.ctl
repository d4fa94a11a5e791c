-- Start-up test of SQL*Loader (LoaderCore.testLoaderProcess): inline data without rows
LOAD DATA
INFILE *
APPEND
INTO TABLE DUAL
FIELDS TERMINATED BY ','
(DUMMY)
BEGINDATA
