package com.sonyericsson.kx;

public final class LoginInfo
{
  public String user = "";
  public String password = "";
  public boolean autoLogin = false;
  /**
   * Default is 86400, one day in seconds.
   */
  public int refreshInterval = 1440 * 60;
  public boolean showNotifications = true;
  public boolean verified = false;
  public String host = "";

  public LoginInfo()
  {
  }
}
