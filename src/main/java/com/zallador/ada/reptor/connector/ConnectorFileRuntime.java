package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.BaseResourceConfig;
import com.zallador.ada.reptor.source.Source;
import com.zallador.ada.reptor.source.SourceMessage;

/**
 *  The File runtime wrapper.
 *  All calls are delegated to a ConnectorFileRuntime2 instance.
*/ 
public class ConnectorFileRuntime extends Source implements ConnectorRuntimeInterface
{
    /**
     * Always the ConnectorFileRuntime2 created in the constructor; the casts below rely on that.
     */
    private Source oSource   = null;
    private String targetName = null;

    
    /**
     * Instantiate the runtime wrapper
     *
     */
    protected ConnectorFileRuntime()
    {
       super("File");
       targetName = null;
       oSource   = new ConnectorFileRuntime2();
    }    
    
    
    /**
     * Set information about the target (unique identifier)
     * @param String s
     */
    public void setTargetName(String s)
    {
        // Passes the name on so the delegate carries the same target identifier.
        targetName = s;
        if(oSource != null)
            ((ConnectorFileRuntime2) oSource).setTargetName(targetName);
    }

                
    
    /**
    * Get name of the Trace file
    * @return null
    */    
    public static String getTraceFileName()
    {
        // Always null: this runtime writes no trace file.
        return null;
    }


   /**
    * Get name of the Capture file
    * @return null
    */    
    public String getCaptureFileName()
    {
        // Always null: this runtime produces no capture file.
        return null;
    }

        
    
    /**
     * Set trace level and trace file (does nothing)
     * @param int level
     */
    public static void setBrokerTrace(int level, String filename)
    {       
    }
        
        
    
    /**
     * Initialize connection
     * @param  String  service  - service name
     * @param  String  transmit - transmit
     * @param  boolean testMode - Use test connection 
     * @return boolean true, if successful 
     */
    public boolean init(String serviceName, String transmit, boolean testMode)
      {
         // This and the calls below forward to the delegate unchanged, including return values and
         // exceptions.
         return oSource.init(serviceName,transmit,testMode);
      }
   

    
    /**
     * Send data
     * @param  byte[] str - Message to be sent.
     * @return boolean true, if successful.
     */
    public boolean send(byte[] str)
    {
       return oSource.send(str);
    }

        
    
    /**
     * Receive data
     * @return - SourceMessage received msg 
     */
    public SourceMessage receive() 
    {         
       return oSource.receive();
    }

        
    
    /**
     * Commit last read message
     */
    public void commit()
    {
        oSource.commit();
    }
 
        
    
    /**
     * Rollback last receive
     * @return result of the rollback
     */
    public boolean rollback()
    {
         return oSource.rollback();
    }
        
        

    /**
     * Close Connection
     * @return boolean true, if successful.
     */
    public boolean close()
    {
        return oSource.close();
    }
        

    /**
     * Set the configuration
     * @param BaseResourceConfig config
     */
    public BaseMetricsConfig setConfig(BaseResourceConfig config)
    {
       // Requires ConnectorFileRuntime2 to implement ConnectorRuntimeInterface, otherwise this
       // cast throws ClassCastException.
       return ((ConnectorRuntimeInterface) oSource).setConfig(config);
    }
    
    /**
     * Get value of restart
     * @return true => restart false => shutdown
     */
    public boolean getRestart()
    {
         return ((ConnectorRuntimeInterface) oSource).getRestart();
    }

    public void stopProcessing() throws Exception
    {
       oSource.stopProcessing();
    }
    
    public void startProcessing()
    {
       oSource.startProcessing();
    }
        
    public boolean isProcessing()
    {
        return oSource.isProcessing();
    }
}
