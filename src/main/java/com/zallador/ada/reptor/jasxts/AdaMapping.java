package com.zallador.ada.reptor.jasxts;

import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the source-to-target (dbid, fnr) pairs parsed once from the mapping string. Entries keep
 * their text order, and getMapping depends on that order.
 */
public class AdaMapping
{
    /**
     * Log output appears under the AdaAccess logger category.
     */
    private static final Logger logger = LogManager.getLogger(AdaAccess.class);

    /*
     * (dbid-source,fnr-source):(dbid-target,fnr-target)
     * First can be one-to-many: (1,2):(1,2) (1,2):(3,4)
     * Second can be many-to-one: (1,2):(1,2) (3,4):(1,2)
     * Third can be many-to-many: (1,2):(1,2) (3,4):(5,6)
     */
    public class cbid
    {
        public int dbid;
        public int fnr;
    }

    public class cbidmap
    {
        cbid source;
        cbid target;
    }

    private ArrayList<cbidmap> mappingList = null;

    /*(dbid,fnr):(dbid,fnr) pairs, a file number may be '*', target values may be negative*/
    private static String pattern2 = "\\((\\d+),(\\d+|\\*)\\):\\(([-]*\\d+),([-]*\\d+|\\*)\\)[ ]*";

    private void parseMapping(String line)
    {

        // Text between matches is skipped silently. "(1,*):(3,*) xx (5,6):(-1,-1)" yields
        // (1,-2)->(3,-2) and (5,6)->(-1,-1). A '*' file number is stored as -2, and a -1 in a
        // target means discard in getMapping.
        Pattern compiledPattern = Pattern.compile(pattern2);
        Matcher matcher = compiledPattern.matcher(line);
        while (matcher.find())
        {
            if (logger.isDebugEnabled())
                logger.debug("DEBUG: AdaMapping.java:add Adabas Mapping: " + matcher.group(0));

            cbidmap cm = new cbidmap();
            cbid c = new cbid();
            String sourceFnr = matcher.group(2);
            String targetFnr = matcher.group(4);
            c.dbid = Integer.parseInt(matcher.group(1));
            /*Star means all file in the dbid*/
            if (sourceFnr.compareTo("*") == 0)
                c.fnr = -2;
            else
                c.fnr = Integer.parseInt(sourceFnr);
            cm.source = c;
            c = new cbid();
            c.dbid = Integer.parseInt(matcher.group(3));
            if (targetFnr.compareTo("*") == 0)
                c.fnr = -2;
            else
                c.fnr = Integer.parseInt(targetFnr);
            cm.target = c;

            mappingList.add(cm);
        }

    }

    private void dumpList(String label)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CBID mapping: ").append(label).append(Define.newLine);
        for (cbidmap cm : mappingList)
        {
            sb.append("(").append(cm.source.dbid).append(",").append(cm.source.fnr);
            sb.append("):(").append(cm.target.dbid).append(",").append(cm.target.fnr).append(")");
            sb.append(Define.newLine);
        }
        if (logger.isDebugEnabled())
            logger.debug("DEBUG: " + sb.toString());
    }

    private void dumpMap(int dbid, int fnr, ArrayList<cbid> list)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Mapping for ").append(dbid).append(", ").append(fnr).append(": ").append(Define.newLine);
        if (list != null)
        {
            for (cbid c : list)
            {

                sb.append("    ").append(c.dbid).append(", ").append(c.fnr).append(Define.newLine);
            }
        } else
            sb.append("    Empty List").append(Define.newLine);
        if (logger.isDebugEnabled())
            logger.debug("DEBUG: " + sb.toString());
    }

    public AdaMapping(String tableMapping)
    {
        mappingList = new ArrayList<cbidmap>();
        parseMapping(tableMapping);
        dumpList(tableMapping);

    }

    /*Check whether (dbid, fnr) pair exist in the list or not */
    private boolean exist(ArrayList<cbid> list, int dbid, int fnr)
    {
        // Linear scan over the list, used to keep the all-files result free of duplicates.
        for (cbid c : list)
        {
            if (c.dbid == dbid && c.fnr == fnr)
                return true;
        }
        return false;
    }

    /*
    return null means discard this data, no need to pass this call to Adabas
    return list means a valid mapping, above logic will handle one or all of these targets with same operation
    */
    public ArrayList<cbid> getMapping(int dbid, int fnr)
    {
        // For a specific pair, entries are checked in order. A matching entry whose target dbid or
        // fnr is -1 returns null at once, even after earlier matches. A '*' target fnr keeps the
        // requested fnr, so (1,*):(3,*) maps (1,7) to (3,7). Duplicate targets are not removed on
        // this path.
        cbid c = null;
        ArrayList<cbid> result = new ArrayList<cbid>();
        /*(-1,-1) stands for all files*/
        if (dbid == -1 && fnr == -1)
        {
            for (cbidmap cm : mappingList)
            {
                /*Only include distinct targets that are not (-1) or '*' */
                if (exist(result, cm.target.dbid, cm.target.fnr) || cm.target.dbid == -1 || cm.target.fnr == -1 || cm.target.fnr == -2)
                    continue;
                else
                {
                    c = new cbid();
                    c.dbid = cm.target.dbid;
                    c.fnr = cm.target.fnr;
                    result.add(c);
                }
            }
            // Null when no concrete target exists, e.g. when every entry has a '*' or -1 target.
            return (result.size() > 0 ? result : null);
        }

        /*First check whether can find mapping*/
        for (cbidmap cm : mappingList)
        {
            c = null;
            if (cm.source.dbid == dbid && (cm.source.fnr == fnr || cm.source.fnr == -2))
            {
                if (cm.target.dbid == -1 || cm.target.fnr == -1)
                {
                    /*null means discard the URBS*/
                    return null;
                }
                c = new cbid();
                c.dbid = cm.target.dbid;
                if (cm.target.fnr == -2)
                    c.fnr = fnr;
                else
                    c.fnr = cm.target.fnr;
                result.add(c);
            }

        }
        if (result.size() > 0)
        {
            /*Return the mapping*/
            c = result.get(0);
            if (c.dbid == -1 && c.fnr == -1)
                return null;
            else
                return result;
        }

        /*Return default self mapping*/
        c = new cbid();
        // When no entry matched, the pair maps to itself, so unmapped files reach the same dbid
        // and fnr.
        c.dbid = dbid;
        c.fnr = fnr;
        result.add(c);
        return result;
    }

}
