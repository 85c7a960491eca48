/*
 * Runs the update flow's UI steps on the main looper, chosen by the message's what. It can install
 * an already downloaded file, redraw progress, close the dialog and install, prompt for the new
 * version, or close the dialog after a failure. Messages may come from any thread; showProgress
 * reads the manager's totalSize and downloadedSize directly.
 */
package com.jaltelio.QDReader.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltelio.QDReader.db.SettingDAO;
import com.jaltelio.QDReader.ui.widget.DownloadDialog;
import com.jaltelio.QDReaderMM.R;

import java.io.File;
import java.text.DecimalFormat;

final class UpdateHandler extends Handler
{
  /**
   * 86,400,000 ms.
   */
  private static final long ONE_DAY = 24L * 60L * 60L * 1000L;
  private final UpdateManager manager;

  UpdateHandler(UpdateManager manager)
  {
    super(Looper.getMainLooper());
    this.manager = manager;
  }

  public final void handleMessage(Message msg)
  {
    // Any other what is ignored.
    switch (msg.what) {
    case 1:
      // a newer APK is already downloaded
      UpdateManager.startInstall(this.manager, (File)msg.obj);
      break;
    case 2:
      showProgress();
      break;
    case 3:
      dismissDownloadDialog();
      UpdateManager.startInstall(this.manager, (File)msg.obj);
      break;
    case 4:
      showUpdatePrompt();
      break;
    case 5:
      // the download failed
      dismissDownloadDialog();
      break;
    }
  }

  private void dismissDownloadDialog()
  {
    DownloadDialog dialog = UpdateManager.getDownloadDialog(this.manager);
    if ((dialog != null) && (dialog.isShowing()))
      dialog.dismiss();
  }

  private void showProgress()
  {
    SeekBar progressBar = UpdateManager.getProgressBar(this.manager);
    TextView sizeText = UpdateManager.getSizeText(this.manager);
    TextView progressText = UpdateManager.getProgressText(this.manager);
    if ((progressBar == null) || (sizeText == null) || (progressText == null)) {
      return;
    }
    long totalSize = this.manager.totalSize;
    long downloadedSize = this.manager.downloadedSize;
    // Sizes go in as whole KB so they fit an int: a 5,242,880-byte file gives max 5120, and
    // 2,621,440 bytes downloaded gives progress 2560.
    progressBar.setMax((int)(totalSize / 1024L));
    progressBar.setProgress((int)(downloadedSize / 1024L));

    DecimalFormat sizeFormat = new DecimalFormat("##0.00");
    // Same example: 5,242,880 / 1024 / 1024 = 5.0, shown as 5.00 by the pattern.
    String sizeInMb = sizeFormat.format(totalSize / 1024.0F / 1024.0F);
    sizeText.setText(String.format(sizeText.getContext().getString(R.string.wenjian_daxiao), sizeInMb));
    // The guard avoids dividing by zero while the size is unknown; multiplying by 100 first keeps
    // the integer percent from truncating to 0, giving 50% in the example.
    if (totalSize > 0L)
      progressText.setText(downloadedSize * 100L / totalSize + "%");
  }

  private void showUpdatePrompt()
  {
    Context context = UpdateManager.getContext(this.manager);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("发现新版本");
    builder.setMessage(UpdateManager.getDescription(this.manager));
    builder.setPositiveButton(R.string.lijigengxin, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        UpdateHandler.this.manager.handleUpdateInfo(true, null, null);
      }
    });
    // A forced update gets no negative button and cannot be cancelled, so the only way out is to
    // update.
    if (UpdateManager.isForceUpdate(this.manager)) {
      builder.setCancelable(false);
    } else {
      // Later stores a deadline as a millisecond string, the current time plus ONE_DAY, then
      // reports 0 to the callback.
      builder.setNegativeButton(R.string.yihouzaishuo, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // no new prompt for one day
          SettingDAO.putString("SettingUpdateVersionNotifyTime", String.valueOf(System.currentTimeMillis() + ONE_DAY));
          UpdateManager.getCallback(UpdateHandler.this.manager).notifyResult(0);
        }
      });
    }
    builder.show();
  }
}
