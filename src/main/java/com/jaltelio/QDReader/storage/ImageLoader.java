/*
 * Returns images by URL from three layers: BitmapCache in memory, a file in the temp cover folder,
 * and an HTTP download. The file name is UrlKeyEncoder.encode of the URL's bytes, so each URL maps
 * to one cached file. getDrawable answers at once from the first two layers. Otherwise it starts
 * an ImageDownloadThread with an ImageLoadTask wrapping the callback and returns null.
 * downloadBitmap does the blocking fetch and writes the file, then decodes it.
 */
package com.jaltelio.QDReader.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.jaltelio.QDReader.cache.BitmapCache;
import com.jaltelio.QDReader.ui.BaseActivity;
import com.jaltelio.QDReader.update.HttpClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class ImageLoader
{

    private BaseActivity activity;
    private String cacheDir;

    public ImageLoader(BaseActivity baseactivity)
    {
        activity = baseactivity;
        cacheDir = activity.application.getFileCache().getTempCoverDir();
    }

    public final Drawable getDrawable(String url, ImageCallback imagecallback)
    {
        Bitmap bitmap = BitmapCache.get(url);
        if(bitmap != null){
        	return new BitmapDrawable(bitmap);
        }else{
        	ImageLoadTask imageloadtask = new ImageLoadTask(imagecallback, url);
        	bitmap = loadCachedBitmap(url);
        	if(bitmap == null){
        		new ImageDownloadThread(this, url, imageloadtask).start();
        		// A null return means the image will only arrive through the callback, so callers
        		// must handle null.
        		return null;
        	}else{
        		return new BitmapDrawable(bitmap);
        	}
        }
    }

    private Bitmap loadCachedBitmap(String url)
    {
        Bitmap bitmap = null;
        // getBytes uses the platform default charset, so the same URL gives the same key only on
        // devices with the same default.
        String key = UrlKeyEncoder.encode(url.getBytes());
        try {
        	File dir = new File(cacheDir);
        	if(!dir.exists()){
            	dir.mkdirs();
            }
        }catch (Exception e) {
        	e.printStackTrace();
        }
        File file = new File(cacheDir + key);
        if(!file.exists()){
        	return null;
        }
        FileInputStream fileinputstream = null;
        try{
        	fileinputstream = new FileInputStream(file);
        	// decodeStream returns null for data it can't decode, so a corrupt cached file also
        	// gives null here.
        	bitmap = BitmapFactory.decodeStream(fileinputstream);
        }catch(Exception exception){
        	exception.printStackTrace();
        }finally{
        	if(fileinputstream != null){
        		try{
        			fileinputstream.close();
        		}catch(IOException ioexception){
        			ioexception.printStackTrace();
        		}
        	}
        }
        return bitmap;
    }

    /**
     * Does network and disk I/O on the calling thread, so it must not be called from the main
     * thread.
     */
    public final Bitmap downloadBitmap(String url)
    {
    	Bitmap bitmap = null;
    	String key = UrlKeyEncoder.encode(url.getBytes());
    	try {
			File dir = new File(cacheDir);
			if(!dir.exists()){
				dir.mkdirs();
			}
		}catch (Exception e1) {
			e1.printStackTrace();
		}
    	File file = new File(cacheDir + key);
    	// An existing file skips the download and is decoded directly, even if it was written by
    	// an earlier, incomplete run.
    	if(!file.exists()){
    		HttpClient httpclient  = HttpClientFactory.createClient(activity);
    		HttpGet httpget = new HttpGet(url);
    		try {
        		HttpResponse httpresponse = httpclient.execute(httpget);
        		int statusCode = httpresponse.getStatusLine().getStatusCode();
        		if(statusCode == 200){
        			HttpEntity httpentity = httpresponse.getEntity();
            		if(httpentity != null){
            			InputStream inputstream = null;
            			FileOutputStream fileoutputstream = null;
            			try{
            				inputstream = httpentity.getContent();
            				fileoutputstream = new FileOutputStream(file);
            				byte buffer[] = new byte[32768];
            				int read;
            				// Copies in 32 KB chunks until read reports end of stream.
            				while( (read = inputstream.read(buffer)) > 0 ){
            					fileoutputstream.write(buffer, 0, read);
            				}
            			}finally{
            				if(inputstream != null){
            					inputstream.close();
            				}
            				if(fileoutputstream != null){
            					fileoutputstream.close();
            				}
            			}
            		}
            		
        		}else{
        			Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
        			// A non-200 response creates no file and returns before the decode step.
        			return null;
        		}
        		
        	} catch (IOException e) {
        		// A failed transfer aborts the request and deletes the partial file. Control then
        		// falls through to the decode step, where opening the missing file fails and null
        		// is returned.
        		httpget.abort();
        		file.delete();
        	}catch (IllegalStateException illegalstateexception){
        		httpget.abort();
        		file.delete();
        	}catch (Exception exception){
        		httpget.abort();
        		file.delete();
        	}	
    	}
    	// This step also runs after a 200 response with no entity, which wrote no file, so that
    	// case returns null too.
    	FileInputStream fileinputstream = null;
    	try{
    		fileinputstream = new FileInputStream(file);
    		bitmap = BitmapFactory.decodeStream(fileinputstream);
    	}catch(Exception exception1){
    		exception1.printStackTrace();
    	}finally{
    		if(fileinputstream != null){
    			try{
    				fileinputstream.close();
    			}catch(IOException ioexception){
    				ioexception.printStackTrace();
    			}
    		}
    	}
    	return bitmap;
    }
}
