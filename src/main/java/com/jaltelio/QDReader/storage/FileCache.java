package com.jaltelio.QDReader.storage;

import android.os.Environment;
import android.os.StatFs;

import com.jaltelio.QDReader.core.Logger;
import com.jaltelio.QDReader.ui.BaseActivity;
import com.jaltelio.QDReader.ui.BaseApplication;

import java.io.File;
import java.io.IOException;

/**
 * Every directory path returned here ends with "/", so callers append file names without a
 * separator.
 */
public final class FileCache
{

    public String appFilesDir;
    BaseApplication application;
    private String rootPath;

    public FileCache(BaseApplication baseapplication)
    {
        appFilesDir = "";
        application = baseapplication;
        // This must be set before getRootPath runs, because the root falls back to the internal
        // files directory.
        appFilesDir = baseapplication.getFilesDir().getAbsolutePath();

        // The first call fixes the root for the life of this object; later storage changes are not
        // picked up.
        String root = getRootPath();
        File rootDir = new File(root);
        if (!rootDir.exists())
        {
            rootDir.mkdirs();
        }
        // With bundled books the temp folder can lie outside the root, so it is created by its own
        // path.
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
            File nomedia = new File((new StringBuilder()).append(getCoverDir()).append(".nomedia").toString());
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
        String root = String.valueOf(getRootPath());
        return new StringBuilder(String.valueOf(root)).append("book/").toString();
    }

    /**
     * For example, getBookDir(42, 3) gives "<root>book/42/3/".
     */
    public final String getBookDir(long l, int i)
    {
        String bookPath = String.valueOf(new StringBuilder(String.valueOf(getBookDir())).append(l).toString());
        return new StringBuilder(String.valueOf(bookPath)).append("/").append(i).append("/").toString();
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
        String root = String.valueOf(getRootPath());
        return new StringBuilder(String.valueOf(root)).append("coverad/").toString();
    }

    public final String getCoverDir()
    {
        String root = String.valueOf(getRootPath());
        return new StringBuilder(String.valueOf(root)).append("cover/").toString();
    }

    public final String getFontsDir()
    {
        String root = String.valueOf(getRootPath());
        return new StringBuilder(String.valueOf(root)).append("fonts/").toString();
    }

    public final String getGameDir()
    {
        String root = String.valueOf(getRootPath());
        return new StringBuilder(String.valueOf(root)).append("Game/").toString();
    }

    public final String getLogDir()
    {
        String root = String.valueOf(getRootPath());
        return new StringBuilder(String.valueOf(root)).append("log/").toString();
    }

    public final String getNewWorkDir()
    {
        String root = String.valueOf(getRootPath());
        return new StringBuilder(String.valueOf(root)).append("newwork/").toString();
    }

    /**
     * Later checks overwrite earlier ones, so the last writable candidate wins. The external
     * storage directory only wins when /mnt/flash is not writable.
     */
    public final String getRootPath()
    {
        if (rootPath == null)
        {
            // With bundled books, external storage is never probed and the internal files
            // directory is the root.
            if (application.hasBundledBooks())
            {
                rootPath = (new StringBuilder()).append(appFilesDir).append("/").toString();
                Logger.log("getRootPath isSingle");
                return rootPath;
            }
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
            String mounted = Environment.getExternalStorageState();
            // "mounted" is the value of Environment.MEDIA_MOUNTED.
            if (mounted.equals("mounted"))
            {
                file = new File("/mnt/flash");
                File sub = Environment.getExternalStorageDirectory();
                if (file.exists() && file.canWrite())
                {
                    rootPath = "/mnt/flash/QDReader/";
                }
                else
                {
                    if (sub.exists() && sub.canWrite())
                    {
                        String storagePath = String.valueOf((new StringBuilder()).append(sub.getAbsolutePath()));
                        rootPath = (new StringBuilder(String.valueOf(storagePath))).append("/QDReader/").toString();
                    }
                }
            }
            // The root is still null here when no candidate was writable.
            if (rootPath == null || rootPath.length() == 0)
            {
                rootPath = (new StringBuilder()).append(appFilesDir).append("/").toString();
            }
        }
        return rootPath;
    }

    public final String getTempCoverDir()
    {
        String root = String.valueOf(getRootPath());
        return new StringBuilder(String.valueOf(root)).append("tempcover/").toString();
    }

    /**
     * This is not cached: storage is probed again on every call, in the same order as getRootPath.
     */
    public final String getTempDir()
    {
        String tempPath;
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
            if (Environment.getExternalStorageState().equals("mounted"))
            {
                file = new File("/mnt/flash");
                File sub = Environment.getExternalStorageDirectory();
                if (file.exists() && file.canWrite())
                {
                    storagePath = "/mnt/flash/QDReader/";
                }
                else
                {
                    if (sub.exists() && sub.canWrite())
                    {
                        storagePath = (new StringBuilder(String.valueOf(sub.getAbsolutePath()))).append("/QDReader/").toString();
                    }
                }
            }
            String base = storagePath == null || storagePath.length() == 0
                    ? (new StringBuilder(String.valueOf(appFilesDir))).append("/").toString() : storagePath;
            tempPath = (new StringBuilder(String.valueOf(base))).append("temp/").toString();
        }
        else
        {
            String root = String.valueOf(getRootPath());
            tempPath = (new StringBuilder(String.valueOf(root))).append("temp/").toString();
        }
        return tempPath;
    }

    public final String getUserHeadDir()
    {
        String root = String.valueOf(getRootPath());
        return new StringBuilder(String.valueOf(root)).append("userHead/").toString();
    }

    private static long getAvailableMb(String path)
    {
        long l;
        try
        {
            StatFs statfs = new StatFs(path);
            long blocks = statfs.getAvailableBlocks();
            long blockSize = statfs.getBlockSize();
            // For example, 7,680 free blocks of 4,096 bytes give 31,457,280 bytes, which is 30 MB.
            // Integer division drops any partial megabyte.
            l = blocks * blockSize / 1024L / 1024L;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure reports 0 MB, which makes checkStorage show the low-space warning.
            l = 0;
        }
        return l;
    }

    public final void checkStorage(BaseActivity baseactivity)
    {
        long l;
        // The internal and external checks are independent, so both warnings can appear. The
        // threshold is 30 MB.
        if (getAvailableMb(baseactivity.getFilesDir().getAbsolutePath()) < 30L)
        {
            baseactivity.messageHelper.showMessage(baseactivity, "手机存储空间不足，清理后再使用", 1);
        }
        if (Environment.getExternalStorageState().equals("mounted"))
        {
            l = getAvailableMb(getRootPath());
            if (l < 30L)
            {
                baseactivity.messageHelper.showMessage(baseactivity, "SD卡空间不足，清理后再使用", 1);
            }
        }
        else
        {
            // This warning is shown even when the root is the internal files directory.
            baseactivity.messageHelper.showMessage(baseactivity, "SD卡状态异常，部分功能将无法使用", 1);
        }
    }

}
