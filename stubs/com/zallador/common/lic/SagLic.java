/*
 * Stand-in for the maker's licence checker (no registry serves it). It stands for a licence
 * server and always refuses: every check throws SagLicException, so the program's own
 * evaluation mode applies.
 */
package com.zallador.common.lic;

import java.util.Calendar;

public class SagLic
{
  private static final String REFUSED = "No licence server: licence file not accepted";

  public void LICcheckExpiration(String file, String section) throws SagLicException
  {
    throw new SagLicException(REFUSED + " (" + file + ", " + section + ")");
  }

  public void LICcheckOS(String file, String section) throws SagLicException
  {
    throw new SagLicException(REFUSED + " (" + file + ", " + section + ")");
  }

  public String LICreadParameter(String file, String section, String key) throws SagLicException
  {
    throw new SagLicException(REFUSED + " (" + file + ", " + section + ", " + key + ")");
  }

  public boolean isExpirationDateUnlimited(String file, String section) throws SagLicException
  {
    throw new SagLicException(REFUSED + " (" + file + ", " + section + ")");
  }

  public int getDaysUntilExpirationDate(String file, String section) throws SagLicException
  {
    throw new SagLicException(REFUSED + " (" + file + ", " + section + ")");
  }

  public Calendar getExpirationDate(String file, String section) throws SagLicException
  {
    throw new SagLicException(REFUSED + " (" + file + ", " + section + ")");
  }
}
