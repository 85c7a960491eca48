/*
 * Click listener that dismisses the UpdateManager's download dialog.
 */
package com.jaltelio.QDReader.update;

import android.view.View;

import com.jaltelio.QDReader.ui.widget.DownloadDialog;

final class CancelClickListener
  implements View.OnClickListener
{
  private final UpdateManager manager;

  CancelClickListener(UpdateManager manager)
  {
    this.manager = manager;
  }

  public final void onClick(View view)
  {
    DownloadDialog dialog = UpdateManager.getDownloadDialog(this.manager);
    // The null check keeps a click from failing when the manager holds no dialog.
    if (dialog != null)
      dialog.dismiss();
  }
}
