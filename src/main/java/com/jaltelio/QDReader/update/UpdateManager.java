/*
 * Checks a remote XML manifest for a newer build of this app, downloads the APK into the file
 * cache with resumable range requests, and hands it to the system installer. checkForUpdate
 * decides between using a cached APK, prompting, or downloading silently on Wi-Fi. downloadApk
 * reports progress and outcomes as numbered messages to the handler and codes to the callback. The
 * singleton instance, the static retryCount and the downloading flag are shared between the UI
 * thread and the download thread. fetchUpdateInfo must fill remoteVersionCode and apkUrl before
 * any download, unless handleUpdateInfo is given them directly.
 */
package com.jaltelio.QDReader.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltelio.QDReader.core.AppConfig;
import com.jaltelio.QDReader.core.Logger;
import com.jaltelio.QDReader.db.SettingDAO;
import com.jaltelio.QDReader.ui.BaseApplication;
import com.jaltelio.QDReader.ui.widget.DownloadDialog;
import com.jaltelio.QDReaderMM.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpdateManager
{
  /**
   * Static, so it counts consecutive bad APK files across calls; it is reset after a valid
   * download or once it passes 2.
   */
  private static int retryCount = 0;
  private static UpdateManager instance;
  public BaseApplication app = null;
  private Context context;
  private DownloadDialog downloadDialog;
  private String apkUrl;
  private String description;
  private boolean forceUpdate;
  private int remoteVersionCode;
  private SeekBar progressBar;
  private TextView progressText;
  private TextView sizeText;
  private UpdateCallback callback;
  private final String testUpdateUrl = "http://3gtest.update.example/QDReaderAndroidUpdate.aspx";
  private final String updateUrl = "http://3g.update.example/QDReaderAndroidUpdate.aspx";
  public boolean autoCheck = false;
  /**
   * Target of the numbered messages (1 to 5) sent by checkForUpdate and downloadApk, which may run
   * off the UI thread.
   */
  Handler handler = new UpdateHandler(this);

  /**
   * Set for the whole of downloadApk; handleUpdateInfo checks it so a second download thread is
   * not started.
   */
  private boolean downloading = false;

  /**
   * Both are written by downloadApk as it runs; totalSize is reset to 0 at the start of each
   * attempt.
   */
  long totalSize = 0L;
  long downloadedSize = 0L;

  /**
   * Keeps the Application for file-cache and package lookups; the caller's context is kept only
   * when asked, though checkForUpdate replaces it anyway.
   */
  private UpdateManager(Context context, boolean keepContext) {
    this.app = ((BaseApplication)context.getApplicationContext());

    if (keepContext)
      this.context = context;
  }

  // Accessors for the helper classes of this package
  static DownloadDialog getDownloadDialog(UpdateManager manager) {
    return manager.downloadDialog;
  }

  static SeekBar getProgressBar(UpdateManager manager) {
    return manager.progressBar;
  }

  static TextView getSizeText(UpdateManager manager) {
    return manager.sizeText;
  }

  static TextView getProgressText(UpdateManager manager) {
    return manager.progressText;
  }

  static UpdateCallback getCallback(UpdateManager manager) {
    return manager.callback;
  }

  static String getDescription(UpdateManager manager) {
    return manager.description;
  }

  static boolean isForceUpdate(UpdateManager manager) {
    return manager.forceUpdate;
  }

  static Context getContext(UpdateManager manager) {
    return manager.context;
  }

  /**
   * Only the first call's context and keepContext take effect; later calls return the same
   * instance and ignore their arguments.
   */
  public static UpdateManager getInstance(Context context, boolean keepContext)
  {
    if (instance == null)
      instance = new UpdateManager(context, keepContext);
    return instance;
  }

  public final void setCallback(UpdateCallback callback) {
    this.callback = callback;
  }

  /**
   * Strictly greater, so an equal version code never counts as an update.
   */
  private static boolean isNewerVersion(int version, int currentVersion) {
    return (version > currentVersion);
  }

  public final void checkForUpdate(Context context) {
    checkForUpdate(context, false);
  }

  /**
   * The callback must be set first, as it is invoked without a null check. Offline, a valid cached
   * APK is offered through message 1, otherwise the result is -1; online, a failed manifest fetch
   * or no newer version gives 0.
   */
  public final void checkForUpdate(Context context, boolean ignoreNotifyTime) {
    this.context = context;

    if (!HttpClientFactory.isNetworkAvailable(this.app)) {
      if (isApkReady()) {
        File apkFile = new File(this.app.getFileCache().getCachePath() + "QDReader.apk");
        Message message = Message.obtain();
        message.obj = apkFile;
        message.what = 1;
        this.handler.sendMessage(message);
      }
      else {
        this.callback.notifyResult(-1);
      }
    }
    else
    {
      if (!fetchUpdateInfo())
      {
        this.callback.notifyResult(0);
        return;
      }

      if (isNewerVersion(this.remoteVersionCode, this.app.versionCode))
      {
        // The stored notify time is in milliseconds and defaults to "0", so a never-set value
        // always passes; while it lies in the future the user is not prompted, but Wi-Fi still
        // downloads silently.
        if ((ignoreNotifyTime) || (Long.parseLong(SettingDAO.getString("SettingUpdateVersionNotifyTime", "0")) <= System.currentTimeMillis()))
        {
          if (isApkReady()) {
            File apkFile = new File(this.app.getFileCache().getCachePath() + "QDReader.apk");
            Message message = Message.obtain();
            message.obj = apkFile;
            message.what = 1;
            this.handler.sendMessage(message);
          }
          else
          {
            // Downloads here run on the calling thread and block it until done.
            this.handler.sendEmptyMessage(4);
            if (HttpClientFactory.isWifi(this.app))
              downloadApk();
          }
        }
        else
        {
          if (HttpClientFactory.isWifi(this.app))
            downloadApk();
        }
      }
      else
        this.callback.notifyResult(0);
    }
  }

  static void startDownload(UpdateManager manager) {
    manager.downloadApk();
  }

  private void downloadApk()
  {
    RandomAccessFile randomAccessFile = null;
    InputStream content = null;
    try {
      this.downloading = true;
      String cachePath = BaseApplication.getInstance().getFileCache().getCachePath();
      String apkPath = cachePath + "QDReader.apk";

      this.totalSize = 0L;
      File apkFile = new File(apkPath);
      // A complete APK already matching the remote version means nothing to download; any other
      // existing APK is deleted and counted as a failed attempt, so the third such case reports -2
      // instead of retrying.
      if (apkFile.exists()) {
        PackageInfo packageInfo = this.app.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if ((packageInfo != null) && (packageInfo.versionCode == this.remoteVersionCode)) {
          return;
        }

        apkFile.delete();

        retryCount += 1;
        if (retryCount > 2) {
          retryCount = 0;
          this.callback.notifyResult(-2);
          this.handler.sendEmptyMessage(5);
          return;
        }
      }

      // The temp name carries the version, e.g. version 120 gives "120.apktemp", so a partial file
      // of another version is never resumed.
      String tempPath = cachePath + this.remoteVersionCode + ".apktemp";
      File tempFile = new File(tempPath);
      if (!tempFile.exists()) {
        // drop partial downloads of other versions
        for (File cachedFile : new File(cachePath).listFiles()) {
          if (cachedFile.getName().endsWith(".apktemp")) {
            cachedFile.delete();
          }
        }

        tempFile.createNewFile();
      }

      randomAccessFile = new RandomAccessFile(tempPath, "rw");
      // The bytes already on disk become the resume point; a fresh file gives 0 and requests the
      // whole body.
      long offset = randomAccessFile.length();

      HttpClient client = HttpClientFactory.createClient(this.app);
      HttpGet get = HttpClientFactory.newHttpGet(this.apkUrl, this.app, false);
      // resume after the bytes already written
      get.addHeader("Range", "bytes=" + offset + "-");

      HttpResponse response = client.execute(get);
      int statusCode = response.getStatusLine().getStatusCode();

      if ((statusCode != 200) && (statusCode != 206))
      {
        return;
      }

      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return;
      }

      content = entity.getContent();

      if (content == null) {
        throw new RuntimeException("stream is null");
      }

      // 200 means the server sent the full body rather than the requested range, so the temp file
      // is truncated and writing starts over from 0.
      if (statusCode == 200) {
        offset = 0L;
        randomAccessFile.setLength(0L);
      }
      // Content length covers only what this response sends, so the offset is added: 300000 bytes
      // on disk plus a 700000-byte range response gives a total of 1000000.
      this.totalSize = (entity.getContentLength() + offset);
      randomAccessFile.seek(offset);
      this.downloadedSize = offset;
      byte[] buffer = new byte[1024];

      while (true) {
        int read = content.read(buffer);
        if (read <= 0) {
          break;
        }
        randomAccessFile.write(buffer, 0, read);
        // Read back from the file length so resumed bytes are included; message 2 follows every
        // chunk of up to 1 KB.
        this.downloadedSize = randomAccessFile.length();
        Message message = new Message();
        message.what = 2;
        this.handler.sendMessage(message);
      }
      Logger.log("下载完毕");

      tempFile.renameTo(new File(apkPath));
      // The renamed file is only announced (message 3) if the package manager can parse it;
      // otherwise the method calls itself, finds the unparseable APK, deletes it and counts a
      // retry.
      if (this.app.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES) != null) {
        retryCount = 0;

        Message message = new Message();
        message.obj = new File(apkPath);
        message.what = 3;

        this.handler.sendMessage(message);
        content.close();
        randomAccessFile.close();
        return;
      }

      content.close();
      randomAccessFile.close();

      downloadApk();
    }
    catch (Exception e) {
      e.printStackTrace();
      this.callback.notifyResult(-2);
      this.handler.sendEmptyMessage(5);
    }
    finally {
      // Runs on early returns too, so the flag never stays set; closing again after the success
      // path is harmless.
      this.downloading = false;
      try {
        if (content != null)
          content.close();
        if (randomAccessFile != null)
          randomAccessFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads the manifest last saved by fetchUpdateInfo without touching the network; a missing file,
   * missing TipVersionCode or unparsable number all yield false.
   */
  public static boolean hasPendingUpdate()
  {
    boolean result = false;
    try {
      BaseApplication application = BaseApplication.getInstance();
      String xmlPath = application.getFileCache().getCachePath() + "/QDReaderAndroidUpdateNew.xml";
      InputStream inputStream = new FileInputStream(xmlPath);
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
        // Refusing DOCTYPE declarations stops the parser from expanding entities in the downloaded
        // file; parsers without this feature are used as they are.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException ignored) {
        // the platform parser does not support this feature
      }
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(inputStream);
      Element root = document.getDocumentElement();
      NodeList nodes = root.getElementsByTagName("TipVersionCode");
      if ((nodes != null) && (nodes.item(0) != null) && (nodes.item(0).getFirstChild() != null) && (nodes.item(0).getFirstChild().getNodeValue() != null)) {
        result = isNewerVersion(Integer.parseInt(nodes.item(0).getFirstChild().getNodeValue()), application.versionCode);
      }
      inputStream.close();

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * True only when the cached APK parses, has this app's package name and a strictly higher
   * version code; any error gives false.
   */
  public static boolean isApkReady()
  {
    try {
      BaseApplication application = BaseApplication.getInstance();
      PackageManager packageManager = application.getPackageManager();
      String apkPath = application.getFileCache().getCachePath() + "QDReader.apk";
      PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
      if (packageInfo != null) {
        String packageName = packageInfo.applicationInfo.packageName;
        int versionCode = packageInfo.versionCode;
        if ((application.getPackageName().equals(packageName)) && (isNewerVersion(versionCode, application.versionCode))) {
          return true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Downloads the manifest to the cache and parses it there; the IsAutoCheck query flag is 1 or 0
   * from autoCheck. versionCode, apk and description are required, so a missing element throws and
   * the method returns false.
   */
  private boolean fetchUpdateInfo() {
    boolean result = true;
    InputStream inputStream = null;
    try
    {
      String xmlPath = this.app.getFileCache().getCachePath() + "/QDReaderAndroidUpdateNew.xml";

      String url = this.updateUrl;
      if (AppConfig.debugMode) {
        url = this.testUpdateUrl;
      }
      url = url + "?IsAutoCheck=" + (this.autoCheck ? "1" : "0");
      HttpClientFactory.downloadFile(this.app, url, xmlPath);
      Logger.log("updateurl:" + url + ",filepath:" + xmlPath);
      inputStream = new FileInputStream(xmlPath);
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException ignored) {
        // the platform parser does not support this feature
      }
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(inputStream);
      Element root = document.getDocumentElement();
      this.remoteVersionCode = Integer.parseInt(root.getElementsByTagName("versionCode").item(0).getFirstChild().getNodeValue());
      this.apkUrl = root.getElementsByTagName("apk").item(0).getFirstChild().getNodeValue();
      this.description = root.getElementsByTagName("description").item(0).getFirstChild().getNodeValue();

      this.forceUpdate = false;
      // forceUpdate is optional and is true only for the exact text "1".
      NodeList nodes = root.getElementsByTagName("forceUpdate");
      if ((nodes != null) && (nodes.getLength() > 0))
      {
        if ("1".equals(nodes.item(0).getFirstChild().getNodeValue()))
        {
          this.forceUpdate = true;
        }
      }

      inputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
      result = false;
    } finally {
      try {
        if (inputStream != null)
          inputStream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * With showDialog, uses the version and URL from fetchUpdateInfo and needs a non-null context
   * for the dialog; without it, versionCode must parse as an integer. A download thread starts
   * only when the version is newer and none is already running.
   */
  public final void handleUpdateInfo(boolean showDialog, String versionCode, String url)
  {
    if (showDialog) {
      // A cached valid APK is installed directly and no download is started.
      if (isApkReady()) {
        installLocalApk();

        return;
      }

      this.downloadDialog = new DownloadDialog(this.context);

      View view = LayoutInflater.from(this.context).inflate(R.layout.update_apk_download, null);
      this.progressBar = ((SeekBar)view.findViewById(R.id.progressBar));
      this.sizeText = ((TextView)view.findViewById(R.id.size));

      View cancelView = view.findViewById(R.id.cancel);
      cancelView.setOnClickListener(new CancelClickListener(this));
      this.progressText = ((TextView)view.findViewById(R.id.progress));

      // Sizes come from totalSize, which is 0 until a download has begun; e.g. 5242880 bytes shows
      // "5.00" and sets the bar maximum to 5120 KB.
      DecimalFormat sizeFormat = new DecimalFormat("##0.00");
      String sizeInMb = sizeFormat.format(this.totalSize / 1024.0F / 1024.0F);

      this.sizeText.setText(String.format(this.context.getString(R.string.wenjian_daxiao), sizeInMb));

      this.progressBar.setMax((int)(this.totalSize / 1024L));

      this.downloadDialog.prepare();
      this.downloadDialog.setTitle("正在下载新版本");
      this.downloadDialog.setContentView(view);
      this.downloadDialog.show();
    } else {
      this.remoteVersionCode = Integer.parseInt(versionCode);
      this.apkUrl = url;
    }

    if ((isNewerVersion(this.remoteVersionCode, this.app.versionCode)) && (!this.downloading))
      try
      {
        DownloadRunnable runnable = new DownloadRunnable(this);
        new Thread(runnable).start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  static boolean startInstall(UpdateManager manager, File file) {
    return manager.installApk(file);
  }

  /**
   * A rejected archive is deleted and a toast is shown, and false is returned; otherwise the
   * installer is launched and true is returned.
   */
  private boolean installApk(File file)
  {
    boolean result = true;
    // only a build of this app: the installer takes it only when signed like the installed one
    PackageInfo packageInfo = this.app.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
    if ((packageInfo == null) || (!this.app.getPackageName().equals(packageInfo.packageName))) {
      file.delete();
      Toast.makeText(this.app, this.app.getString(R.string.apk_jiexi_fail), Toast.LENGTH_LONG).show();
      result = false;
    } else {
      Intent intent = new Intent();
      // NEW_TASK is required because the activity is started from the Application context rather
      // than an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
      this.app.startActivity(intent);
    }
    return result;
  }

  /**
   * Returns false without any message when no cached APK exists; otherwise the result of
   * installApk.
   */
  public final boolean installLocalApk() {
    File apkFile = new File(this.app.getFileCache().getCachePath() + "QDReader.apk");
    if (!apkFile.exists()) {
      return false;
    }
    return installApk(apkFile);
  }
}
