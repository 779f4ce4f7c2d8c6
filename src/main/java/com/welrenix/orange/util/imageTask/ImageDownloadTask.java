/*
 * Prefetches images into the JPG cache in the background, one file per URL named by the URL's MD5,
 * so ImageAsyncTask later finds them on disk. Null, empty and already cached URLs are skipped, and
 * a failure on one URL is printed without stopping the rest. The result is always null.
 */
package com.welrenix.orange.util.imageTask;

import android.os.AsyncTask;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.fileUtil.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageDownloadTask  extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            FileUtils files = new FileUtils();
            for (int i = 0; i < params.length; i++) {
                if(params[i]!=null && !params[i].equals("")){
                    // The same MD5 path is built for the check and for the write, so a URL is
                    // fetched only while its file is absent.
                    if (!files.isExist(Globals.FILE_PATH_CACHE_JPG + MD5.toMD5(params[i]))){
                        try {
                            InputStream is = HttpUtil.doGetRequestStream(params[i]);
                            byte[] b = InputStreamToByte(is);
                            // The stream is closed only after a full read; an exception skips both
                            // the close and the write for that URL.
                            is.close();
                            FileUtil.writeToFile(Globals.FILE_PATH_CACHE_JPG + MD5.toMD5(params[i]), b);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

    /**
     * Reads one byte per call until -1; any exception while reading returns null instead of
     * propagating.
     */
    public byte[] InputStreamToByte(InputStream iStrm) throws IOException {
        ByteArrayOutputStream bytestream;
        try {
            bytestream = new ByteArrayOutputStream();
            int ch;
            while ((ch = iStrm.read()) != -1) {
                bytestream.write(ch);
            }
            byte[] imgdata = bytestream.toByteArray();
            bytestream.close();
            return imgdata;
        } catch (Exception e) {
        }
        return null;
    }
}
