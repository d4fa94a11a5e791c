/*
 * Writes the adapter version banner to the log. The banner has a star line, the version and
 * optional hotfix from the manifest, a build number with its date, the supplier and a closing star
 * line; if the manifest cannot be read, a fallback note replaces the details.
 */
package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.ManifestInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArtVersion {

  private static final Logger logger = LogManager.getLogger(ArtVersion.class);

  public void displayVersion() {

    StringBuilder msgSb;
    // This first text only sizes the star line, 45 characters for "Event Replicator Target Adapter
    // Version 3.7.x"; it is replaced once the manifest is read.
    StringBuilder sb = new StringBuilder("Event Replicator Target Adapter Version ");
    sb.append("3.7.x");
    StringBuilder dotline = new StringBuilder();
    for (int i = 0; i < sb.length(); i++) {

      dotline.append('*');
    }
    sb.append(Define.newLine);

    msgSb = new StringBuilder();
    msgSb.append(Define.newLine);
    msgSb.append(dotline).append(Define.newLine);

    try {

      ManifestInfo manifestInfo = new ManifestInfo();

      sb = new StringBuilder("Event Replicator Target Adapter Version ");
      sb.append(manifestInfo.getVersion());
      sb.append(Define.newLine);
      if (!manifestInfo.getHotFixVersion().trim().isEmpty()) {

        sb.append(manifestInfo.getHotFixVersion()).append(Define.newLine);
      }

      String revisionNumber = manifestInfo.getSvnrevision();
      if (revisionNumber.trim().isEmpty()) {

        // A blank revision is shown as build number "0000".
        revisionNumber = "0000";
      }

      String buildNumber = revisionNumber;
      sb.append("Build Number ").append(buildNumber);
      sb.append(" on ").append(manifestInfo.getBuildDate());
      msgSb.append(sb).append(Define.newLine);
      msgSb.append("Supplier         : ").append(manifestInfo.getVendor()).append(Define.newLine);
      msgSb.append(dotline).append(Define.newLine);

    } catch (Exception e) {

      // Any exception while reading the manifest drops the version text gathered so far and logs
      // only this note between the star lines.
      msgSb.
          append("No manifest information found").
          append(Define.newLine).
          append(dotline).
          append(Define.newLine);
    }

    logger.info(MessageManager.getMessage("Engine.Version", new Object[]{ msgSb.toString() }));
  }
}
