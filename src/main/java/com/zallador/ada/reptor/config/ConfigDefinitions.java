package com.zallador.ada.reptor.config;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the configured sources and engines.
 */
public class ConfigDefinitions {

    /**
     * These collections are static, so every ConfigDefinitions instance reads and adds to the same
     * lists.
     */
    static Vector<ConnectorBrokerConfig> vBrokers = new Vector<ConnectorBrokerConfig>();
    static Vector<ConnectorMqseriesConfig> vMqseries = new Vector<ConnectorMqseriesConfig>();
    static Vector<ConnectorFileConfig> vFiles = new Vector<ConnectorFileConfig>();
    static Vector<EngineCommonConfig> vEngines = new Vector<EngineCommonConfig>();
    /**
     * Maps CtxName to the source config. A duplicate CtxName replaces the map entry while the
     * Vector keeps both objects.
     */
    static Hashtable<String, Object> hSources = new Hashtable<String, Object>();

    /**
     * Returns null for an unknown name. Engines are never added to hSources, so they are never
     * found here.
     */
    public static BaseResourceConfig getSourceByName(String $name) {
        if (!hSources.containsKey($name)) {
            return null;
        }
        return (BaseResourceConfig) hSources.get($name);
    }

    /**
     * Add a config object to the broker list.
     */
    public void addBrokerConfig(ConnectorBrokerConfig $config) {
        vBrokers.add($config);
        // The Vector add happens before the map put, so a null CtxName leaves the config in the
        // list when Hashtable throws NullPointerException.
        hSources.put($config.CtxName, $config);
    }

    /**
     * Add a config object to the MQSeries list.
     */
    public void addMqseriesConfig(ConnectorMqseriesConfig $config) {
        vMqseries.add($config);
        hSources.put($config.CtxName,$config);
    }

    public void addFileConfig(ConnectorFileConfig $config) {
        vFiles.add($config);
        hSources.put($config.CtxName,$config);
    }

    /** Add a config object to the Engine list. */
    public void addEngineConfig(EngineCommonConfig $config) {
        vEngines.add($config);
    }

    /** Add a broker, MQSeries, file or engine config object to its list. */
    public void addGenericConfig(BaseResourceConfig $config) {

        // Types other than these four are ignored without notice.
        if ($config instanceof ConnectorBrokerConfig) {
            addBrokerConfig((ConnectorBrokerConfig) $config);
        } else if ($config instanceof ConnectorMqseriesConfig) {
            addMqseriesConfig((ConnectorMqseriesConfig) $config);
        } else if ($config instanceof ConnectorFileConfig) {
            addFileConfig((ConnectorFileConfig) $config);
        } else if ($config instanceof EngineCommonConfig) {
            addEngineConfig((EngineCommonConfig) $config);
        }
    }


    /**
     * Get a vector of the Broker sources.
     *
     * @return Vector object with the Broker ConnectorBrokerConfig objects.
     */
    public Vector<ConnectorBrokerConfig> getBrokerConfig() {
        // Returns the shared Vector itself, not a copy; changes by a caller are seen everywhere.
        return vBrokers;
    }

    /**
     * Get the vector of MQSeries sources.
     *
     * @return Vector object with the MQSeries ConnectorMqseriesConfig objects.
     */
    public Vector<ConnectorMqseriesConfig> getMqseriesConfig() {
        return vMqseries;
    }

    /**
     * Get the vector of File sources.
     *
     * @return Vector object with the File ConnectorFileConfig objects.
     */
    public Vector<ConnectorFileConfig> getFileConfig() {
        return vFiles;
    }

    /**
     * Get the vector of Engine configurations.
     *
     * @return Vector object of EngineCommonConfig object.
     */
    public Vector<EngineCommonConfig> getEngineConfig() {
        return vEngines;
    }

}
