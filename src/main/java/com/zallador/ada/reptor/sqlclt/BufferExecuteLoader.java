/*
 * Hands Populate requests found in an XML buffer to a matching SQL loader. The loader is looked up
 * by the DBID, FNR, Source and Target attributes, then given its table name and WebDAV utility
 * before it writes. useLoader() returns true only when the loader wrote the data; every other path
 * returns false. A failed write switches the loader's status off.
 */
package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.loader.LoaderCore;
import com.zallador.ada.reptor.loader.SqlLoader;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorC5Urbs;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.XMLWebDavUtility;
import com.zallador.ada.reptor.xml.XmlAttributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BufferExecuteLoader {

  private static final Logger logger = LogManager.getLogger(BufferExecuteLoader.class);
  XMLWebDavUtility webdav;

  public BufferExecuteLoader(XMLWebDavUtility webdav) {
    this.webdav = webdav;
  }

  public boolean useLoader(String xmldata) {
    boolean bReturn = false;

    LoaderCore loader = null;

    // A zero nActiveIS count declines every buffer before the XML is examined.
    int nISActive = ReptorC5Urbs.nActiveIS;
    if (nISActive == 0) {
      return bReturn;
    }

    if (xmldata == null || xmldata.length() == 0) {
      if(logger.isDebugEnabled())
        logger.debug("DEBUG: xmldata is empty");

      return bReturn;
    }

    // Only populate requests are handled by the loader
    int index = xmldata.indexOf(" Op=\"Populate\" FNR=");
    if (index == -1) {
      index = xmldata.indexOf("Op='Populate' FNR='");
      if (index == -1) {
        return bReturn;
      }
    }

    String sDBID = XmlAttributes.getAttributeFromXmlDocument( "DBID", xmldata );
    String sFNR = XmlAttributes.getAttributeFromXmlDocument( "FNR",xmldata );

    String sSrc = XmlAttributes.getAttributeFromXmlDocument("Source", xmldata );
    String sTar = XmlAttributes.getAttributeFromXmlDocument("Target", xmldata );

    loader = ReptorC5Urbs.getLoader(sDBID, sFNR, sSrc, sTar);
    if (loader == null) {
      return bReturn;
    }

    boolean bStatus = loader.getLoaderStatus();
    // A loader whose status was switched off earlier is skipped, and false is returned.
    if(bStatus == true) {
      /*
       * This is where we get additional information from the xml data.
       */
      String sPre = XmlAttributes.getAttributeFromXmlDocument("Prefix", xmldata);
      String sSub = XmlAttributes.getAttributeFromXmlDocument("Sub", xmldata);
      String sFil = XmlAttributes.getAttributeFromXmlDocument("File", xmldata);

      // A missing or empty Prefix attribute defaults to "Y".
      if (sPre == null || sPre.length() == 0) {
        sPre="Y";
      }

      loader.setTableName(sFil, sPre, sSub);
      loader.setWebdav(webdav);
      SqlLoader sqlLoader = loader.getSqlLoader(false);
      if (sqlLoader != null) {
        try {
          bReturn = sqlLoader.writeIt( xmldata );
          // A failed write or an exception sets the loader status to false, so a later call that
          // receives this same loader object stops at the status check.
          if (bReturn == false) {
            loader.setLoaderStatus(bReturn);
          }
        } catch (Exception ex) {
          logger.error(MessageManager.getMessage("Sqlldr.Senderr"));
          logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(ex) }));
          loader.setLoaderStatus(false);
        }
      } else {
        if(logger.isDebugEnabled())
          logger.debug("DEBUG: laoder.getSqlLoader() return null");
        bReturn = false;
      }
    }
    return bReturn;
  }
}
