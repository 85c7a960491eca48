/*
 * Android Application subclass that, when the process starts, gathers device and build
 * identifiers, reads configuration from asset files and restores persisted settings through
 * SettingDAO and SettingQuery. It then chooses the server and media URLs, deletes a cached package
 * file that matches the installed version, and starts two background services. Other code reaches
 * it through the static getInstance, which is assigned at the top of onCreate. Several values are
 * read lazily: -1 means "not read yet", the first call caches the result in a field, and the reset
 * methods set it back to -1. It also keeps a case-insensitive list of unique strings.
 */
package com.jaltelio.QDReader.ui;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.jaltelio.QDReader.core.AppConfig;
import com.jaltelio.QDReader.core.AssetReader;
import com.jaltelio.QDReader.core.DbManager;
import com.jaltelio.QDReader.storage.FileCache;
import com.jaltelio.QDReader.core.StartupHelper;
import com.jaltelio.QDReader.db.SettingDAO;
import com.jaltelio.QDReader.db.SettingQuery;
import com.jaltelio.QDReader.db.helper.DbHelper;
import com.jaltelio.QDReader.message.MsgService;
import com.jaltelio.QDReader.model.SettingEntry;
import com.jaltelio.QDReader.model.UserToken;
import com.jaltelio.QDReader.ui.cache.CacheManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class BaseApplication extends Application {
	private static BaseApplication instance;

	public int versionCode = 0;
	public String versionName = "";
	public boolean adEnabled = true;
	public boolean debugMode = false;
	/**
	 * -1 means not computed yet, 0 means no and 1 means yes; hasBundledBooks fills it.
	 */
	private int bundledBooks = -1;
	public int bundledBooksState = -1;

	private FileCache fileCache;
	private String packageName;

	/**
	 * Created on first use and set back to null by resetStringList.
	 */
	private ArrayList<String> uniqueStrings;

	public String cpuSerial;
	public String androidRelease;
	public String model;
	public String source;
	public boolean gzipChecked = false;
	public boolean newShelfChecked = false;
	/**
	 * -1 makes the next isNewShelf call reread the stored setting.
	 */
	private int newShelfFlag = -1;
	/**
	 * Stays -1 until isGzipEnabled first reads the stored setting.
	 */
	public int gzipState = -1;
	public long lastUpdateTime = 0;
	public int siteTypeId = 0;
	public int siteTypeIdCache;
	public String channel;
	public boolean sampleFlag = false;

	public String wifiMac;
	public String simNumber;
	public String androidId;
	public String systemInfo;
	public String userAgent;

	public int gzipFlag;

	public int cacheMode;
	
	public int sessionCount = 0;
	
	public String deviceId;
	public String subscriberId;
	public String simSerial;
	
	public boolean debugFlag = false;

	public UserToken userToken;
	public static Object lock = new Object();


	@Override
	public void onCreate() {
		super.onCreate();
		
		// Assigned first, so getInstance and the DbManager.init(instance) call further down see a
		// non-null value.
		instance = this;
		startupHelper = new StartupHelper();
		startupHelper.init(this);
		
		CookieSyncManager.createInstance(this);
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// These calls can throw, for example a SecurityException when the permission is not
		// granted. Any field not reached before the throw stays null.
		try {
			deviceId = tm.getDeviceId();
			subscriberId = tm.getSubscriberId();
			simSerial = tm.getSimSerialNumber();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The fallback id is a random UUID with its dashes removed (32 hex characters) cut to the
		// first 15. It is stored under "UUID" so later launches reuse the same value.
		if(TextUtils.isEmpty(deviceId)) {
			SettingEntry se = SettingQuery.getEntry("UUID");
			if(se == null) {
				deviceId = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 15);
				SettingDAO.putString("UUID", deviceId);
			} else {
				deviceId = se.value;
			}
		}
		
		// Inserts a row with the id on every launch.
		ContentValues values = new ContentValues();
		values.put("Imei", deviceId);
		DbHelper.getInstance().insert("ImeiTable", values);
		
		String build = new String(AssetReader.readAsset(this, "BuildConfig.txt"));
		try {
			JSONObject json = new JSONObject(build);
			// A missing or non-boolean Debug key leaves debugMode false.
			AppConfig.debugMode = json.optBoolean("Debug", false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String cfg = new String(AssetReader.readAsset(this, "config.txt"));
		// config.txt is pipe-separated, and its first field is the channel.
		String[] vals = cfg.split("\\|");
		if (vals.length > 0)
			channel = vals[0];

		// Source is copied from the channel only on the first launch and kept after that. A later
		// package with a different channel still reports the first source.
		SettingEntry se = SettingQuery.getEntry("Source");
		if (se == null) {
			source = channel;
			SettingDAO.putString("Source", source);
		} else {
			source = se.value;
		}

		androidRelease = Build.VERSION.RELEASE;
		model = Build.MODEL;

		try {
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionCode = pkgInfo.versionCode;
			versionName = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// adEnabled stays true unless ad.txt contains exactly "0"; the comparison ignores case.
		String ad = new String(AssetReader.readAsset(getApplicationContext(), "ad.txt"));
		if(ad.length() == 0) {
			this.adEnabled = true; //默认开启广告
		}
		if(ad.equalsIgnoreCase("0")) {
			this.adEnabled = false;
		}
		
		wifiMac = ((WifiManager)this.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		simNumber = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Both values are read from /proc files and come back empty or partly filled on failure.
		cpuSerial = readCpuSerial();
		systemInfo = readSystemInfo();
		
		loadUserToken();
		
		// If WebView creation throws, userAgent stays null. Otherwise the result is the default
		// agent plus "/"-separated versionName, versionCode and source.
		try {
			//获取WebView默认UserAgent
			WebView wv = new WebView(this);
			String ua = wv.getSettings().getUserAgentString();
			userAgent = ua + " QDReaderAndroid/" + versionName + "/" + versionCode + "/" + source;
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		if(SettingDAO.getString("SettingNewShelf", "-1") == "-1") {
			//没设置过，恢复默认
			SettingDAO.putString("SettingNewShelf", "1");
		}
		
		try {
			// A stored value of -1 means the setting was never written, so a default is chosen and
			// saved. If parsing fails, siteTypeId keeps its initial 0.
			siteTypeId = Integer.parseInt(SettingDAO.getString("SettingSiteTypeId", "-1"));
			if(siteTypeId == -1) {
				if(source != null && source.startsWith("")) {
					siteTypeId = 1;
					SettingDAO.putString("SettingSiteTypeId", "1");
					SettingDAO.putString("SettingAutoSwitchToMyIsGirl", "1");
				}else {
					siteTypeId = 0;
					SettingDAO.putString("SettingSiteTypeId", "0");
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		DbManager.getInstance().init(instance);
		
		// A cached package file whose package name and versionCode both match the running app is
		// deleted. A file with a different version or package is kept, and parse errors are only
		// printed.
		final String apkFile = getFileCache().getCachePath() + "QDReader.apk";
		File apk = new File(apkFile);
		if (apk.exists()) {
			try {
				PackageManager pm = getPackageManager();
				PackageInfo pInfo = pm.getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES);
				if (pInfo != null) {
					final String apkPackage = pInfo.applicationInfo.packageName;
					final int apkVersion = pInfo.versionCode;
					if (getPackageName().equals(apkPackage) && apkVersion == versionCode) {
						apk.delete();
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// The server URL depends first on bundled books and then on the debug flag. Debug mode
		// leaves both URLs empty.
		if(hasBundledBooks()) {
			//安装包带有书籍
			AppConfig.serverUrl = "http://4.api.example/";
		}else {
			// HTTP地址
			if(AppConfig.debugMode == false) {
				AppConfig.serverUrl = "http://3g.api.example/";
			}else {
				AppConfig.serverUrl = "";
			}
		}
		
		// 媒体资源地址
		if(AppConfig.debugMode == false) {
			AppConfig.mediaUrl = "http://1.api.example/";
		}else {
			AppConfig.mediaUrl = "";
		}
		
		// Both services are started on every process creation.
		Intent intent = new Intent();
		intent.setClass(this, DailyWorksService.class);
		startService(intent);
		
		Intent msgIntent = new Intent(this,MsgService.class);
		startService(msgIntent);
		
	}

	public final String getContentUri() {
		if (packageName == null || packageName.length() == 0) {
			packageName = this.getPackageName();
		}
		return "content://" + packageName + "/";
	}

	/**
	 * Returns true only when assets/books is non-empty and the package name differs, ignoring
	 * case, from the listed one. An IOException counts as having no books, and the answer is
	 * cached after the first call.
	 */
	public final boolean hasBundledBooks() {
		if (bundledBooks == -1) {
			try {
				String[] books = this.getResources().getAssets().list("books");
				if (books != null && books.length > 0) {
					if("com.jaltelio.QDReader".equalsIgnoreCase(this.getPackageName()) == false) {
						//安装包带有书籍
						bundledBooks = 1;
					} else {
						bundledBooks = 0;
					}
				} else {
					bundledBooks = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
				bundledBooks = 0;
			}
		}

		return (bundledBooks == 1);
	}

	public final FileCache getFileCache() {
		if (fileCache == null) {
			fileCache = new FileCache(this);
		}
		return fileCache;
	}

	/**
	 * Performs a linear case-insensitive scan, so adding "Abc" after "abc" does nothing.
	 */
	public final void addUniqueString(String str) {
		if (this.uniqueStrings == null) {
			this.uniqueStrings = new ArrayList<String>();
		}
		for (int i = 0; i < this.uniqueStrings.size(); i++) {
			String s = this.uniqueStrings.get(i);
			if (s.equalsIgnoreCase(str)) {
				return;
			}
		}

		this.uniqueStrings.add(str);
	}

	/**
	 * Also clears the CacheManager contents along with the list.
	 */
	public final void resetStringList() {
		this.uniqueStrings = null;
		CacheManager.getInstance().clear();
	}

	/**
	 * Returns true when no entry matches, ignoring case. It creates the list if it is null.
	 */
	public final boolean isNotInStringList(String str) {
		if (this.uniqueStrings == null) {
			this.uniqueStrings = new ArrayList<String>();
		}
		for (int i = 0; i < this.uniqueStrings.size(); i++) {
			String s = this.uniqueStrings.get(i);
			if (s.equalsIgnoreCase(str)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Rereads config.txt on every call. It returns false when the first field matches either
	 * listed value.
	 */
	public final boolean hasValidConfig() {
		String cfg = new String(AssetReader.readAsset(this, "config.txt"));
		String[] vals = cfg.split("\\|");
		if (vals.length > 0) {
			String configChannel = vals[0];
			if (configChannel.equalsIgnoreCase("") || configChannel.equalsIgnoreCase("")) {
				// Invalid config
				return false;
			}
		}
		return true;
	}

	/**
	 * The comparison is exact and case-sensitive, unlike the other string checks in this class.
	 */
	public final boolean isMmarketChannel() {
		return channel.equals("mmmarket");
	}
	
	/**
	 * Runs cat on /proc/cpuinfo and scans at most 99 lines for the first one containing "Serial".
	 * It returns the trimmed text after that line's first colon, or an empty string when no line
	 * matches or an error occurs.
	 */
	private static String readCpuSerial() {
		String serial = "";
		String str = "";
		try {
			Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader streamReader = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(streamReader);

			for (int i = 1; i < 100; i++) {
				str = input.readLine();
				if (str != null) {
					if (str.indexOf("Serial") >= 0) {
						// 提取序列号，去除空格
						serial = str.substring(str.indexOf(":") + 1, str.length()).trim();
						break;
					}
				} else {
					break;
				}
			}
			input.close();
			process.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serial;
	}
	
	/**
	 * Joins four parts without separators. The first part stays "null" on an IOException, and the
	 * rest come from Build.
	 */
	private static String readSystemInfo() {
		String[] fileData = {"null", "null", "null", "null"};
		String result = "";
		try {
			FileReader fileReader = new FileReader("/proc/version");
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			fileData[0] = reader.readLine().split("")[2];
			reader.close();
		} catch (IOException e) {

		}
		fileData[1] = Build.VERSION.RELEASE;
		fileData[2] = Build.MODEL;
		fileData[3] = Build.DISPLAY;

		for (String str : fileData) {
			result += str;
		}
		return result;
	}
	
	/**
	 * Retries loading the token once and returns 0 when nothing is stored.
	 */
	public final long getUserId() {
		if(userToken == null) {
			loadUserToken();
			if(userToken == null) {
				return 0L;
			}
		}
		
		return userToken.userId;
	}
	
	/**
	 * Leaves userToken unchanged when nothing is stored or parsing throws.
	 */
	public final void loadUserToken() {
		try {
			String val = SettingDAO.getString("SettingUserToken", "");
			if(val != null && val.length() > 0)
				userToken = UserToken.parse(val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because this starts an activity from the Application
	 * context rather than from an Activity.
	 */
	public final void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * A missing entry is saved as "1" and treated as enabled, and an unparsable value also counts
	 * as enabled. Any other number disables gzip. The result is cached with no reset method.
	 */
	public final boolean isGzipEnabled() {
		if(gzipState == -1) {
			SettingEntry se = SettingQuery.getEntry("SettingGZip");
			if (se == null) {
				SettingDAO.putString("SettingGZip", "1");//设置默认开启GZIP
				se = new SettingEntry();
				se.key = "SettingGZip";
				se.value = "1";
			}
			try {
				gzipState = Integer.parseInt(se.value);
			}catch(Exception e) {
				e.printStackTrace();
				gzipState = 1; //默认为开启
			}
		}
		return (gzipState == 1);
	}
	
	StartupHelper startupHelper;
	
	/**
	 * Forces the next isNewShelf call to reread the setting.
	 */
	public final void resetNewShelfFlag() {
		newShelfFlag = -1;
	}
	
	/**
	 * Defaults to "1". A non-numeric stored value makes parseInt throw NumberFormatException,
	 * which this method does not catch.
	 */
	public final boolean isNewShelf() {
		if(newShelfFlag == -1) {
			String value = SettingDAO.getString("SettingNewShelf", "1");
			newShelfFlag = Integer.parseInt(value);
		}
		return (newShelfFlag == 1);
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static BaseApplication getInstance() {
		return instance;
	}

}
