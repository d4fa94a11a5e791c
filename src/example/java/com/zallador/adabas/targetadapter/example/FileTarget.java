/*
 * Writes each target callback as one text line appended to <target name>.txt under the
 * outputDirectory parameter. setParameter must run first, because it creates the directory and
 * fixes the file that every later write uses. Record callbacks log the data object with its after
 * and before images. commit also returns true. All writes go through one synchronized method that
 * opens the file in append mode and closes it after each line, so nothing stays open between
 * calls.
 */
package com.zallador.adabas.targetadapter.example;

import com.zallador.adabas.targetadapter.sdk.AbstractTarget;
import com.zallador.adabas.targetadapter.sdk.AdabasObjectData;
import com.zallador.adabas.targetadapter.sdk.IUserTarget;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * Example user target: appends one line per call, with its AdabasObjectData, to
 * outputDirectory/&lt;target name&gt;.txt. Parameter: outputDirectory.
 */
public class FileTarget extends AbstractTarget
{
    /**
     * Null until setParameter runs, and replaced on each later call to it.
     */
    private File file;

    @Override
    public IUserTarget setParameter(String targetName, HashMap<String, String> parameter) throws Exception
    {
        super.setParameter(targetName, parameter);
        // A missing outputDirectory entry gives null here, and the File constructor then throws
        // NullPointerException.
        File dir = new File(parameter.get("outputDirectory"));
        // Also creates any missing parent directories, and leaves an existing directory as it is.
        dir.mkdirs();
        file = new File(dir, targetName + ".txt");
        return this;
    }

    /**
     * Synchronized on this instance, so lines from parallel callbacks on one target never mix.
     * Append mode keeps earlier lines, including those from earlier runs.
     */
    private synchronized void write(String line) throws IOException
    {
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(line + System.lineSeparator());
        }
    }

    private void write(String call, AdabasObjectData data) throws IOException
    {
        // Example: an insert gives "insert D after=A before=B", where D, A and B are the string
        // forms of the data, the after object and the before object. A null before object prints
        // as "null".
        write(call + " " + data + " after=" + data.getAdabasObject() + " before=" + data.getBeforeObject());
    }

    @Override
    public void create(AdabasObjectData data) throws Exception
    {
        write("create", data);
    }

    @Override
    public void insert(AdabasObjectData data) throws Exception
    {
        write("insert", data);
    }

    @Override
    public void update(AdabasObjectData data) throws Exception
    {
        write("update", data);
    }

    @Override
    public void delete(AdabasObjectData data) throws Exception
    {
        write("delete", data);
    }

    @Override
    public void populate(AdabasObjectData data) throws Exception
    {
        write("populate", data);
    }

    @Override
    public boolean commit(String commitId) throws Exception
    {
        write("commit " + commitId);
        // Returns true only once the line is written; a failed write throws instead.
        return true;
    }

    @Override
    public void command(String operation, int dbid, int fnr, String state, String subscription, String file, String value) throws Exception
    {
        write("command " + operation + " dbid=" + dbid + " fnr=" + fnr + " state=" + state + " subscription=" + subscription
                + " file=" + file + " value=" + value);
    }

    @Override
    public void close() throws Exception
    {
        write("close");
    }
}
