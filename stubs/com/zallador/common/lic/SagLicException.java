/*
 * Stand-in for the maker's licence checker exception (see SagLic).
 */
package com.zallador.common.lic;

public class SagLicException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SagLicException(String message)
  {
    super(message);
  }
}
