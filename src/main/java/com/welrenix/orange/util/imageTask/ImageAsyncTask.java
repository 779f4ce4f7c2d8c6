/*
 * Loads one image off the UI thread and passes it to a Handler. doInBackground takes the first
 * URL, and loadImageFromUrl either decodes the cached file or downloads, caches and decodes the
 * image. onPostExecute then wraps the result in a message. The bitmap field is shared between the
 * background call and the later UI-thread callback, and an AsyncTask runs only once, so each
 * instance serves a single load.
 */
package com.welrenix.orange.util.imageTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.fileUtil.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * 利用异步加载图片
 */
public class ImageAsyncTask extends AsyncTask<String, Integer, SoftReference<Bitmap>> {

    /**
     * Receives the finished message; it must be non-null, since onPostExecute calls it directly.
     */
    private Handler imageHandler = null;
    /**
     * Written by loadImageFromUrl on the background thread and read back in onPostExecute; it
     * stays null when nothing could be loaded.
     */
    private Bitmap bitmap = null;
    private String picUrl;
    private static final int RETRIEVE_IMAGE_FINISHED = 100;

    public ImageAsyncTask(Handler handler) {
        this.imageHandler = handler;
    }

    @Override
    protected SoftReference<Bitmap> doInBackground(String... url) {
        // Only the first argument is used; executing with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        this.picUrl = url[0];
        try {
            bitmap = loadImageFromUrl(picUrl);
        } catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
        }
        // The reference is created even around a null bitmap, so onPostExecute gets a non-null
        // result from this path.
        return new SoftReference<Bitmap>(bitmap);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(SoftReference<Bitmap> result) {
        super.onPostExecute(result);
        Message message = null;
        // result.get() can still yield null if the soft reference was cleared, so the handler must
        // accept a null obj in either branch.
        if (result != null) {
            bitmap = result.get();
            message = Message.obtain(imageHandler,
                    RETRIEVE_IMAGE_FINISHED, bitmap);
        } else {
            message = Message.obtain(imageHandler,
                    RETRIEVE_IMAGE_FINISHED, null);
        }
        // handleMessage is called directly instead of sending the message, so the handler runs
        // synchronously inside this UI-thread callback and the message is never queued.
        imageHandler.handleMessage(message);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * 从网络上下载图片，如果本地有则从本地获取
     *
     * @param imageUrl
     *            图片网址
     * @return 返回下载的图片Bitmap对象
     */
    protected Bitmap loadImageFromUrl(String imageUrl) {
        Bitmap returnBm = null;

        @SuppressWarnings("deprecation")
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inDither = false; // Disable Dithering mode
        bfOptions.inPurgeable = true; // Let the system free the pixel memory when needed
        bfOptions.inInputShareable = true; // Share the input data with the purgeable bitmap
        bfOptions.inTempStorage = new byte[32 * 1024]; // Temporary decoding buffer
        // The cache file is named by the MD5 of the full URL under the JPG cache directory, the
        // same scheme ImageDownloadTask writes, so prefetched files are found here.
        String path = Globals.FILE_PATH_CACHE_JPG + MD5.toMD5(imageUrl);
        FileUtils files = new FileUtils();
        InputStream is = null;
        try {
            // A cached copy wins; the network is used only when no file exists at path.
            if (files.isExist(path)) {

                File f = new File(path);
                FileInputStream fs = null;
                try {
                    fs = new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    if (fs != null) {
                        try {
                            // A decode exception is printed and leaves bitmap unchanged; the
                            // finally below closes the file stream either way.
                            this.bitmap = BitmapFactory.decodeFileDescriptor(
                                    fs.getFD(), null, bfOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                is = HttpUtil.doGetRequestStream(imageUrl);
                // A null stream leaves bitmap unchanged and writes nothing to the cache.
                if (is != null) {
                    byte[] b = InputStreamToByte(is);
                    // The raw bytes are stored before decoding, so the next call reads them from
                    // disk even if this decode fails.
                    FileUtil.writeToFile(path, b);
                    try {
                        this.bitmap = BitmapFactory.decodeByteArray(b, 0,
                                b.length, bfOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup, download or write returns null at once; the finally
            // still closes the download stream.
            return returnBm;
        } finally {
            closeInputStream(is);
        }
        returnBm = this.bitmap;
        return returnBm;
    }

    private void closeInputStream(InputStream inputStream){
        if(inputStream != null){
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * inputStream 转成byte
     *
     * @throws IOException
     */
    public byte[] InputStreamToByte(InputStream iStrm) throws IOException {
        byte[] bytes = null;
        // A null stream gives null rather than an empty array.
        if(iStrm!=null){
            // available() only sizes the first buffer; the loop reads one byte per call until -1,
            // so the whole stream is consumed whatever it reports.
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream(iStrm.available());
            int ch;
            while ((ch = iStrm.read()) != -1) {
                bytestream.write(ch);
            }
            bytes = bytestream.toByteArray();
            bytestream.close();
        }
        return bytes;
    }
}
