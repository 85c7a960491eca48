/*
 * Runnable that starts the UpdateManager's download on whichever thread runs it.
 */
package com.jaltelio.QDReader.update;

final class DownloadRunnable
  implements Runnable
{
  private final UpdateManager manager;

  DownloadRunnable(UpdateManager manager)
  {
    this.manager = manager;
  }

  public final void run()
  {
    UpdateManager.startDownload(this.manager);
  }
}
