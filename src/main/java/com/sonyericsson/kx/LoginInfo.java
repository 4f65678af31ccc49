/*
 * Settings for one login, with defaults of empty credentials, sessions off, notifications on and a
 * refresh interval of 1440 * 60.
 */
package com.sonyericsson.kx;

public final class LoginInfo
{
  public String account = "";
  public String password = "";
  public boolean useSession = false;
  public int refreshInterval = 1440 * 60;
  public boolean showNotifications = true;
  public boolean autoRun = false;
  public String magic = "";

  public LoginInfo()
  {
  }
}
