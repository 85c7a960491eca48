/*
 * Reports the end of an update check or download as one int code.
 */
package com.jaltelio.QDReader.update;

public interface UpdateCallback
{
  /**
   * -1: offline with nothing downloaded, 0: nothing new or the check failed,
   * -2: the download broke off, or failed three times.
   */
  void notifyResult(int result);
}
