/*
 * No-op hooks that callers override to receive DataCenter results on its worker thread.
 */
package com.welrenix.orange.data;

import java.io.InputStream;

public class CallBack {
	
	public void DataCallBack(InputStream is) {

	}

	public void DataCallBackString(String fileUrl){
		
	}
}
