/*
 * Declares what a target implements: a health check, configuration through setParameter, the
 * record operations that each take one AdabasObjectData, commit by id, a free-form command, close,
 * and queries for metadata, properties and a type name. ParameterType names the kinds of value a
 * parameter can have.
 */
package com.zallador.adabas.targetadapter.sdk;

import java.util.HashMap;

public interface IUserTarget 
{
    boolean isServiceOkay();
    /**
     * @return reference to it self
     */
    IUserTarget setParameter(String targetName, HashMap<String, String> parameter) throws Exception;    

    boolean commit(String commitId) throws Exception;

    /**
     * AbstractTarget names these parameters differently; Java binds arguments by position, so only
     * their order matters.
     */
    void command(String operation, int dbid, int fnr, String isn, String subscription_name, String userField, String value) throws Exception;

    void delete(AdabasObjectData data) throws Exception;

    void create(AdabasObjectData data) throws Exception;

    void populate(AdabasObjectData data) throws Exception;

    void insert(AdabasObjectData data) throws Exception;

    void update(AdabasObjectData data) throws Exception;

    void close() throws Exception;

    Object[][] getMetadata();

    Object[][] getProperties();

    String getTargetTypeName();

    /**
     * String, Integer and Boolean also name java.lang types, so refer to the constants with the
     * ParameterType prefix to avoid confusion.
     */
    enum ParameterType 
	{ 
		String, 
		Integer, 
		Boolean, 
		File, 
		Directory, 
		Combo, 
		Table,
        Group 
	}
}
