/*
 * Runs Invoker.sendInvocation with the given title, body and class on a separate thread, which the
 * constructor starts at once; the flag sent is always true.
 */
package com.sonyericsson.kx;

public final class CallThread extends Thread {
  private String text;
  private byte[] data;
  private Class type;
  private boolean flag = true;

  public CallThread(final boolean invoke, 
                    final String title, 
                    final byte[] body,  
                    final Class midlet) {
    text = title;
    data = body;
    type = midlet;
    synchronized (this) {
      start();
    }
  }
  
  public final synchronized void run() {
    Invoker.sendInvocation(this.flag, this.text, this.data, this.type);
  }
}
