/*
 * Loads table and column renames from a space-separated text file once, and answers lookups that
 * rename tables and columns or flag tables with no compound key. The path comes from the
 * ART_REPLACEMENTS_FILE environment variable, else replacements.txt, placed under catalina.base
 * when that property is set. Each line starts with T, N or C in any case; other kinds, and lines
 * too short for their kind, are skipped. Lookups hand back the input unchanged when nothing
 * matches.
 */
package com.zallador.ada.reptor.service;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TargetNameTranslator {

    private static final Logger logger = LogManager.getLogger(TargetNameTranslator.class);

    /**
     * Shared instance built on the first getTranslator call, so the file is read only then and
     * later edits to it are not seen.
     */
    private static TargetNameTranslator _translator = null;

    private HashMap<String, HashMap<String, String>> _columnMap = new HashMap<>(); // mapping of table->(column->column)
    private HashMap<String, String> _tableMap = new HashMap<>();
    private HashSet<String> _noKeySet = new HashSet<>();

    private TargetNameTranslator() {
        String fileName = System.getenv("ART_REPLACEMENTS_FILE");

        if (fileName == null || fileName.isEmpty()) {
            fileName = "replacements.txt";

            if (System.getProperty("catalina.base") != null) {
                fileName = System.getProperty("catalina.base") + File.separator + fileName;
            }
        }

        File file = new File(fileName);

        if (file.exists()) {
            logger.debug("DEBUG: reading replacements from '" + file.getAbsolutePath() + "'");
            try (Stream<String> stream = Files.lines(file.toPath())) {
                stream.forEach(line -> {
                    // Splits on single spaces, so "T orders ord_v2" gives [T, orders, ord_v2]; two
                    // spaces in a row produce an empty field that shifts the rest.
                    String[] data = line.split(" ");

                    if (data.length > 1) {
                        switch (data[0].toUpperCase()) {
                            case "T":
                                if (data.length > 2) {
                                    _tableMap.put(data[1], data[2]);
                                    logger.debug("DEBUG: Table replacements: '" + data[1] + "' > " + data[2]);
                                }
                                break;
                            case "N":
                                _noKeySet.add(data[1]);
                                logger.debug("DEBUG: No compound key for '" + data[1] + "'");
                                break;
                            case "C":
                                // Needs table, old column and new column, e.g. "C orders id
                                // order_id" renames id only within orders.
                                if (data.length > 3) {
                                    HashMap<String, String> map = _columnMap.get(data[1]);
                                    if (map == null) {
                                        map = new HashMap<>();
                                        _columnMap.put(data[1], map);
                                    }
                                    // A repeated table and column pair overwrites the earlier
                                    // target.
                                    map.put(data[2], data[3]);
                                    logger.debug("DEBUG: Column replacements for table '" + data[1] + ": '" + data[2] + "' > " + data[3]);
                                }
                                break;
                        }
                    }
                });
            } catch (IOException | UncheckedIOException ioe) {
                // read errors are ignored; continue with the replacements read so far
            }
        } else {
            logger.debug("DEBUG: no replacements available.");
        }
    }

    public static TargetNameTranslator getTranslator() {
        if (_translator == null) {
            _translator = new TargetNameTranslator();
        }

        return _translator;
    }

    /**
     * Falls back to the given column when the table has no C entries or lacks this column.
     */
    public String getColumnName(String table, String column) {
        HashMap<String, String> map = _columnMap.get(table);

        if (map != null) {
            if (map.containsKey(column)) {
                return map.get(column);
            }
        }

        return column;
    }

    public String getTableName(String table) {
        if (_tableMap.containsKey(table)) {
            return _tableMap.get(table);
        } else {
            return table;
        }
    }

    /**
     * True only for names listed on N lines, matched exactly and case-sensitively.
     */
    public boolean hasNoKey(String table) {
        return _noKeySet.contains(table);
    }
}
