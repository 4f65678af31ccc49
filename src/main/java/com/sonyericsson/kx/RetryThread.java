/*
 * Posts a status update on its own thread as soon as the object is built. It tries once more if
 * the first result is not 1, then sets the midlet's pendingAction to 1 on success or 2 after two
 * failures.
 */
package com.sonyericsson.kx;

import unnamed.ApiClient;

public final class RetryThread extends Thread
{
  private KxHSMIDlet midlet;
  private ApiClient apiClient;
  private String message;

  public RetryThread(KxHSMIDlet midlet, ApiClient apiClient, String message)
  {
    this.midlet = midlet;
    this.apiClient = apiClient;
    this.message = message;

    this.start();
  }

  public final synchronized void run()
  {
    int ret = apiClient.updateStatus(midlet.sessionConfig.name, midlet.sessionConfig.description, message);

    if (ret != 1)
    {
      ret = apiClient.updateStatus(midlet.sessionConfig.name, midlet.sessionConfig.description, message);
    }

    if (ret != 1)
    {
      midlet.pendingAction = 2;
    }
    else
    {
      midlet.pendingAction = 1;
    }
  }
}
