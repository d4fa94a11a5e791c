/*
 * Gives IUserTarget a do-nothing base that a subclass extends, overriding only the methods it
 * needs. The record operations, command and close have empty bodies. The health check and commit
 * report success. The metadata, property and type-name queries return null. setParameter keeps
 * only the target name and returns the same instance, so calls can be chained.
 */
package com.zallador.adabas.targetadapter.sdk;

import java.util.HashMap;

public abstract class AbstractTarget implements IUserTarget 
{
    /**
     * Null until setParameter runs; nothing else here assigns it.
     */
    protected String targetName;

    @Override
    public boolean isServiceOkay()
    {
        return true;
    }

    @Override
    public IUserTarget setParameter(String targetName, HashMap<String, String> parameter) throws Exception
    {
        // The parameter map is ignored here, so a subclass that needs settings must read them in
        // its own override.
        this.targetName = targetName;
        return this;
    }

    @Override
    public boolean commit(String commidId) throws Exception{
        return true;
    }

    @Override
    public void command(String operation, int dbid, int fnr, String state, String subscription, String file, String value) throws Exception 
    {
        // We do not support at this point
    }

    @Override
    public void delete(AdabasObjectData data) throws Exception {
    }

    @Override
    public void create(AdabasObjectData data) throws Exception 
    {
    }

    @Override
    public void populate(AdabasObjectData data) throws Exception 
    {
    }

    @Override
    public void insert(AdabasObjectData data) throws Exception 
    {
    }

    @Override
    public void update(AdabasObjectData data) throws Exception 
    {
    }

    @Override
    public void close() throws Exception 
    {
    }

    @Override
    public Object[][] getMetadata() 
    {
        // Null, not an empty array, so code using this result needs a null check unless a subclass
        // overrides it.
        return null;
    }

    @Override
    public Object[][] getProperties() 
    {
        return null;
    }

    @Override
    public String getTargetTypeName() {
        return null;
    }
    
}
