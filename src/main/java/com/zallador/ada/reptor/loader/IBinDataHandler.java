package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.service.AdabasObjectWrapper;

import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * IBinDataHandler is an interface along with IBinControlHandler which defines an API to load a binary file.
 *
 * It's a low level API, one have to know details on how the binary is created by the loader framework.
 *
 */
public interface IBinDataHandler {

    /**
     * createData accepts a collection of the AdabasObjectWrapper objects. These objects provide
     *            the SerialDescriptor objects as well as the binary collection for Mangle mode,
     *            or a single Adabase binary RecordBuffer for Normal mode.
     *
     * @throws Exception if an error occurs during the creation of the data
     */
    public void createData(ArrayList<AdabasObjectWrapper> ao) throws Exception;

    /**
     * setOut is a callback method to provide a loader with a handle to 
     * a stream to write data.
     * 
     * @param ors reference to OutputStreamWriter
     */
    public void setOut(OutputStreamWriter ors);

    /**
     * closeAllStreams closes all the OutputStreams used by the Loader to
     * write out data files and control files.
     * 
     */
    public void closeAllStreams();


}
