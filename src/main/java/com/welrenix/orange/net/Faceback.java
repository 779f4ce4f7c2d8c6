/*
 * Posts user feedback to the feedback URL in Globals, together with the email and the sid from
 * Globals, and returns the whole response body as one string.
 */
package com.welrenix.orange.net;

import com.welrenix.orange.data.Globals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Faceback {

	public static String send(String content, String email) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("sid", Globals.sid);
		map.put("content", content);
		map.put("email", email);
		
		InputStream is = HttpUtil.postRequest(Globals.k_url_faceback, map);
		BufferedReader in = new BufferedReader(new InputStreamReader(is));  
		StringBuffer buffer = new StringBuffer();  
		String line = ""; 
		try {
			// Lines are appended without their line breaks. A read error ends the loop, so the
			// method returns what was read up to that point.
			while ((line = in.readLine()) != null){
			  buffer.append(line);
			}
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return buffer.toString();
	}
}
