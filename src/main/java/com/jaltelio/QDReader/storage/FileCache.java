/*
 * Works out the app's storage folders, creates them, and checks free space. The root is chosen
 * once by getRootPath and cached, and every folder getter appends a fixed subfolder name to it.
 * The constructor builds each folder up front, so the paths exist before other code writes to
 * them. getTempDir is the exception: it ignores the cached root when bundled books are present.
 * checkStorage reads free space through StatFs and warns through the activity's message helper.
 */
package com.jaltelio.QDReader.storage;

import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.jaltelio.QDReader.core.Logger;
import com.jaltelio.QDReader.ui.BaseActivity;
import com.jaltelio.QDReader.ui.BaseApplication;

import java.io.File;
import java.io.IOException;

public final class FileCache
{

    public String appFilesDir;
    BaseApplication application;
    private String rootPath;

    public FileCache(BaseApplication baseapplication)
    {
        appFilesDir = "";
        application = baseapplication;
        // appFilesDir must be set before the first getRootPath call, because both the
        // bundled-books root and the fallback root are built from it.
        appFilesDir = baseapplication.getFilesDir().getAbsolutePath();

        String root = getRootPath();
        File rootDir = new File(root);
        if (!rootDir.exists())
        {
            rootDir.mkdirs();
        }
        File temp = new File(getTempDir());
        if (!temp.exists())
        {
            temp.mkdirs();
        }
        File book = new File(getBookDir());
        if (!book.exists())
        {
            book.mkdirs();
        }
        File cover = new File(getCoverDir());
        if (!cover.exists())
        {
            cover.mkdirs();
            // keeps the cover images out of the media scanner
            File nomedia = new File(getCoverDir() + ".nomedia");
            if (!nomedia.exists())
            {
                try
                {
                    nomedia.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        String log = getLogDir();
        File file = new File(log);
        if (!file.exists())
        {
            file.mkdirs();
        }
        File tempcover = new File(getTempCoverDir());
        if (!tempcover.exists())
        {
            tempcover.mkdirs();
        }
        File fonts = new File(getFontsDir());
        if (!fonts.exists())
        {
            fonts.mkdirs();
        }
        File coverad = new File(getCoverAdDir());
        if (!coverad.exists())
        {
            coverad.mkdirs();
        }
        File game = new File(getGameDir());
        if (!game.exists())
        {
            game.mkdirs();
        }
        File userhead = new File(getUserHeadDir());
        if (!userhead.exists())
        {
            userhead.mkdirs();
        }
        File newwork = new File(getNewWorkDir());
        if (!newwork.exists())
        {
            newwork.mkdirs();
        }
    }

    public final String getBookDir()
    {
        return getRootPath() + "book/";
    }

    /**
     * Example: with root "/sdcard/QDReader/", bookId 123 and siteTypeId 2, this returns
     * "/sdcard/QDReader/book/123/2/".
     */
    public final String getBookDir(long bookId, int siteTypeId)
    {
        return getBookDir() + bookId + "/" + siteTypeId + "/";
    }

    /**
     * Where the update APK and XML are kept: the temp folder, which stays on writable external
     * storage even with bundled books, so that the installer can read the APK.
     */
    public final String getCachePath()
    {
        return getTempDir();
    }

    public final String getCoverAdDir()
    {
        return getRootPath() + "coverad/";
    }

    public final String getCoverDir()
    {
        return getRootPath() + "cover/";
    }

    public final String getFontsDir()
    {
        return getRootPath() + "fonts/";
    }

    public final String getGameDir()
    {
        return getRootPath() + "Game/";
    }

    public final String getLogDir()
    {
        return getRootPath() + "log/";
    }

    public final String getNewWorkDir()
    {
        return getRootPath() + "newwork/";
    }

    public final String getRootPath()
    {
        // Computed once per instance. A card mounted or removed later does not change the root
        // this object returns.
        if (rootPath == null)
        {
            if (application.hasBundledBooks())
            {
                rootPath = appFilesDir + "/";
                Logger.log("getRootPath isSingle");
                return rootPath;
            }
            // Each writable match below overwrites the one before, so the last match wins. The
            // order of preference is the external storage directory or /mnt/flash, then
            // /mnt/sdcard, then /sdcard.
            File file = new File("/sdcard");
            if (file.exists() && file.canWrite())
            {
                rootPath = "/sdcard/QDReader/";
            }
            file = new File("/mnt/sdcard");
            if (file.exists() && file.canWrite())
            {
                rootPath = "/mnt/sdcard/QDReader/";
            }
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                file = new File("/mnt/flash");
                File externalDir = Environment.getExternalStorageDirectory();
                // The external storage directory is only considered when /mnt/flash is missing or
                // not writable.
                if (file.exists() && file.canWrite())
                {
                    rootPath = "/mnt/flash/QDReader/";
                }
                else
                {
                    if (externalDir.exists() && externalDir.canWrite())
                    {
                        rootPath = externalDir.getAbsolutePath() + "/QDReader/";
                    }
                }
            }
            // If no candidate was writable, the app's private files folder is used, so the result
            // is never null.
            if (rootPath == null || rootPath.length() == 0)
            {
                rootPath = appFilesDir + "/";
            }
        }
        return rootPath;
    }

    public final String getTempCoverDir()
    {
        return getRootPath() + "tempcover/";
    }

    public final String getTempDir()
    {
        String tempPath;
        // Not cached: with bundled books, the same external probes as getRootPath run on every
        // call. The temp folder can then sit on external storage while the root stays in private
        // storage.
        if (application.hasBundledBooks())
        {
            // even with bundled books the temp folder goes to writable external storage when there is one
            String storagePath = "";
            File file = new File("/sdcard");
            if (file.exists() && file.canWrite())
            {
                storagePath = "/sdcard/QDReader/";
            }
            file = new File("/mnt/sdcard");
            if (file.exists() && file.canWrite())
            {
                storagePath = "/mnt/sdcard/QDReader/";
            }
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                file = new File("/mnt/flash");
                File externalDir = Environment.getExternalStorageDirectory();
                if (file.exists() && file.canWrite())
                {
                    storagePath = "/mnt/flash/QDReader/";
                }
                else
                {
                    if (externalDir.exists() && externalDir.canWrite())
                    {
                        storagePath = externalDir.getAbsolutePath() + "/QDReader/";
                    }
                }
            }
            String base = storagePath == null || storagePath.length() == 0
                    ? appFilesDir + "/" : storagePath;
            tempPath = base + "temp/";
        }
        else
        {
            // Without bundled books, the temp folder is simply the cached root plus "temp/".
            tempPath = getRootPath() + "temp/";
        }
        return tempPath;
    }

    public final String getUserHeadDir()
    {
        return getRootPath() + "userHead/";
    }

    private static long getAvailableMb(String path)
    {
        long availableMb;
        try
        {
            StatFs statfs = new StatFs(path);
            // blocks is a long before the multiply, so the product of block count and block size
            // can't overflow int. Example: 10000 blocks of 4096 bytes gives 40960000 bytes, and
            // 40960000 / 1024 / 1024 = 39 MB by integer division.
            long blocks = statfs.getAvailableBlocks();
            long blockSize = statfs.getBlockSize();
            availableMb = blocks * blockSize / 1024L / 1024L;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, such as a path that does not exist, reports 0 MB. That value is below
            // the 30 MB limit in checkStorage, so it triggers the warning.
            availableMb = 0;
        }
        return availableMb;
    }

    public final void checkStorage(BaseActivity baseactivity)
    {
        long availableMb;
        // Private storage is checked first. Each check that fails shows its own message, so one
        // call can show up to two messages.
        if (getAvailableMb(baseactivity.getFilesDir().getAbsolutePath()) < 30L)
        {
            baseactivity.messageHelper.showMessage(baseactivity, "手机存储空间不足，清理后再使用", Toast.LENGTH_LONG);
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // getRootPath may itself point at private storage when books are bundled; the card
            // check then measures that same volume.
            availableMb = getAvailableMb(getRootPath());
            if (availableMb < 30L)
            {
                baseactivity.messageHelper.showMessage(baseactivity, "SD卡空间不足，清理后再使用", Toast.LENGTH_LONG);
            }
        }
        else
        {
            // When external media is not mounted, only the state message is shown, and no
            // free-space check is made on the card.
            baseactivity.messageHelper.showMessage(baseactivity, "SD卡状态异常，部分功能将无法使用", Toast.LENGTH_LONG);
        }
    }

}
