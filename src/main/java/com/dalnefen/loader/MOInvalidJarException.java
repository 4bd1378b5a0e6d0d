/*
 * Checked exception with an optional message. Its _init hook adds no state or behavior.
 */
package com.dalnefen.loader;

public class MOInvalidJarException
  extends Exception
{
  public MOInvalidJarException()
  {
    super();
    _init();
  }

  public MOInvalidJarException(String message)
  {
    super(message);
    _init();
  }

  private void _init()
  {
  }
}
