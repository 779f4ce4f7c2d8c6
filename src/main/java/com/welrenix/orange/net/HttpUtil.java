/*
 * Sends HTTP GET and POST requests, either through an Apache DefaultHttpClient built by
 * getHttpClient or through a plain HttpURLConnection, and turns the results into streams, strings,
 * byte arrays or files. The client-based calls follow one path: a parameter map becomes client
 * params plus name-value pairs or multipart parts, the request is executed, and doResponseResult
 * returns the entity stream only for status 200, otherwise null. The string wrappers then read
 * that stream as UTF-8 lines. The form POST helpers copy the client's cookie store into
 * Globals.cookieStore after executing. Most failures are printed and reach callers as null rather
 * than as exceptions.
 */
package com.welrenix.orange.net;

import android.util.Log;

import com.welrenix.orange.data.Globals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.ClientParamsStack;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * http通信
 */
public class HttpUtil {
	private static final String SCHEME = "http";
	private static final String HOSTNAME = "10.0.0.172";
	private static final int PORT = 80;
	/**
	 * Timeout in milliseconds (40 seconds), used for both connect and socket timeouts of the
	 * Apache client and as the read timeout in doGetRequest(String).
	 */
	private static final int TIMEOUT = 40 * 1000;

	/**
	 * Builds a new client on every call, so the client itself carries no connection or cookie
	 * state from one request to the next.
	 */
	private static DefaultHttpClient getHttpClient() {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		// When Globals.isCMWap is set, every request from this client is routed through the proxy
		// at HOSTNAME:PORT.
		if (Globals.isCMWap) {
			HttpHost proxy = new HttpHost(HOSTNAME, PORT, SCHEME);
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return httpclient;
	}

	/**
	 * Copies only entries whose key and value are both non-null into client parameters; returns
	 * null for a null or empty map, and callers stack the result as a possibly null layer in
	 * ClientParamsStack.
	 */
	private static HttpParams getHttpParams(Map<String, String> paramsMap) {
		HttpParams params = null;
		if (null != paramsMap && paramsMap.size() > 0) {
			params = new BasicHttpParams();
			Set<Entry<String, String>> set = paramsMap.entrySet();
			Iterator<Entry<String, String>> iter = set.iterator();
			String getKey;
			String getValue;
			Entry<String, String> me;
			while (iter.hasNext()) {
				me = iter.next();
				getKey = me.getKey();
				getValue = me.getValue();
				if (null != getKey && null != getValue) {
					params.setParameter(me.getKey(), me.getValue());
				}
			}
		}
		return params;
	}

	/**
	 * Applies the same filtering as getHttpParams but yields name-value pairs for a query string
	 * or form body; for example {a=1, b=null} gives only a=1. Returns null for a null or empty
	 * map.
	 */
	private static List<NameValuePair> getHttpParamsList(
			Map<String, String> paramsMap) {
		List<NameValuePair> params = null;
		if (null != paramsMap && paramsMap.size() > 0) {
			params = new ArrayList<NameValuePair>();
			Set<Entry<String, String>> set = paramsMap.entrySet();
			Iterator<Entry<String, String>> iter = set.iterator();
			String getKey;
			String getValue;
			Entry<String, String> me;
			while (iter.hasNext()) {
				me = iter.next();
				getKey = me.getKey();
				getValue = me.getValue();
				if (null != getKey && null != getValue) {
					params.add(new BasicNameValuePair(me.getKey(), me.getValue()));
				}
			}
		}
		return params;
	}

	/**
	 * Builds a multipart body with one UTF-8 text part per entry with non-null key and value. It
	 * returns null for a null or empty map, which is why sendContentAndFileStream creates an empty
	 * entity itself when the map is empty.
	 */
	private static MultipartEntity getMultiEntity(Map<String, String> paramsMap) {
		MultipartEntity params = null;
		if (null != paramsMap && paramsMap.size() > 0) {
			params = new MultipartEntity();
			Set<Entry<String, String>> set = paramsMap.entrySet();
			Iterator<Entry<String, String>> iter = set.iterator();
			String getKey;
			String getValue;
			Entry<String, String> me;
			try {
				while (iter.hasNext()) {
					me = iter.next();
					getKey = me.getKey();
					getValue = me.getValue();
					if (null != getKey && null != getValue) {
						params.addPart(me.getKey(), new StringBody(me.getValue(), Charset.forName(HTTP.UTF_8)));
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return params;
	}

	/**
	 * 上传文件流到网络
	 * 
	 * @param urlStr
	 * @param img
	 * @param fStream
	 * @param params
	 * @return response body, or null on error
	 */
	public static String uploadFile(String urlStr, String img,
			InputStream fStream, Map<String, String> params) {
		// Every part starts with "--" plus this value, and paramsEnd closes the body with it
		// followed by "--".
		String BOUNDARY = "--------httppost123"; // 边界标识
		try {
			URL url = new URL(urlStr);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			/* 允许Input、Output，不使用Cache */
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			/* 设置传送的method=POST */
			con.setRequestMethod("POST");
			/* setRequestProperty */
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			// The boundary named here must match the one written into the body, or the server
			// cannot split the parts.
			con.setRequestProperty("Content-Type", "multipart/form-data; "
					+ "boundary=" + BOUNDARY);
			/* 设置DataOutputStream */
			con.connect();

			// The closing boundary from paramsEnd must be written last, after the text fields and
			// the file part.
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			// A null params map makes writeStringParams throw, which the catch blocks below turn
			// into a null return.
			writeStringParams(params, BOUNDARY, ds);
			writeFileParams(fStream, BOUNDARY, ds);
			paramsEnd(BOUNDARY, ds);
			// 读取返回数据
			InputStream  in =  con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while((b = in.read()) != -1)
			  out.write(b);
			con.disconnect();
			return new String(out.toByteArray());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after one of the exceptions above has been printed.
		return null;
	}

	/**
	 * 普通字符串数据
	 * 
	 * @param params
	 * @param BOUNDARY
	 * @param ds
	 * @throws Exception
	 */
	private static void writeStringParams(Map<String, String> params,
			String BOUNDARY, DataOutputStream ds) throws Exception {
		// Each non-null value becomes one form-data part: boundary line, disposition header naming
		// the field, blank line, then the value URL-encoded as UTF-8, so "a b" is sent as "a+b".
		Set<String> keySet = params.keySet();
		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String name = it.next();
			String value = params.get(name);
			if (value != null) {
				ds.writeBytes("--" + BOUNDARY + "\r\n");
				ds.writeBytes("Content-Disposition: form-data; " + "name=\""
						+ name + "\"\r\n");
				ds.writeBytes("\r\n");
				ds.writeBytes(encode(value) + "\r\n");
			}
		}
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * 文件字段
	 * 
	 * @param fStream
	 * @param BOUNDARY
	 * @param ds
	 */
	private static void writeFileParams(InputStream fStream, String BOUNDARY,
			DataOutputStream ds) {
		// The whole stream is read into memory first; a null stream or a failed read adds no file
		// part. The file name is a yyyyMMddHHmmss timestamp of the current time plus ".jpg".
		if (fStream != null) {
			try {
				byte[] bytes = getBytes(fStream);
				if (bytes != null) {
					ds.writeBytes("--" + BOUNDARY + "\r\n");
					ds.writeBytes("Content-Disposition: form-data; "
							+ "name=imgstream" + "; filename=" + "\""
							+ new SimpleDateFormat("yyyyMMddHHmmss")
									.format(new Date()) + ".jpg" + "\"\r\n");
					ds.writeBytes("Content-Type: application/octet-stream\r\n");
					ds.writeBytes("\r\n");
					ds.write(bytes);
					ds.writeBytes("\r\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drains the stream in 1024-byte chunks and closes it after a successful read; returns null if
	 * reading fails.
	 */
	private static byte[] getBytes(InputStream targets) {
		try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = targets.read(b)) != -1) {
                out.write(b, 0, n);
            }
            targets.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
	}

	/**
	 * The closing delimiter "--" + boundary + "--" marks the end of the multipart body.
	 */
	private static void paramsEnd(String BOUNDARY, DataOutputStream ds)
			throws Exception {
		ds.writeBytes("--" + BOUNDARY + "--" + "\r\n");
		ds.writeBytes("\r\n");
	}
	
	/**
	 * Posts through the Apache client. With a non-null map the body is multipart: the map's text
	 * parts, an "img" file part when imgPath is non-null and an "imgstream" part when imgStream is
	 * non-null. With a null map no body is sent and both image arguments are ignored. imgStream is
	 * closed in finally whatever happens; the result is null for a null url, a non-200 status or
	 * any failure.
	 */
	public static String sendContentAndFileStream(String url, String imgPath,
			InputStream imgStream, Map<String, String> paramMap) {
		if (url == null)
			return null;
		String rtnStr = null;
		InputStream responseStream = null;
		try {
			DefaultHttpClient httpClient = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			if (paramMap != null) {
				MultipartEntity multiEntity = paramMap.size() > 0 ? getMultiEntity(paramMap) : new MultipartEntity();
				if (imgPath != null)
					multiEntity.addPart("img", new FileBody(new File(imgPath)));
				if (imgStream != null)
					multiEntity.addPart("imgstream", new InputStreamBody(
							imgStream, "filename"));
				httpPost.setEntity(multiEntity);
			}
			HttpResponse httpResp = httpClient.execute(httpPost);
			responseStream = doResponseResult(httpResp);
			rtnStr = convertStreamToString(responseStream);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (imgStream != null)
					imgStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rtnStr;
	}

	/**
	 * Passing null selects the two-argument, client-based doGetRequest rather than the
	 * HttpURLConnection overload.
	 */
	public static String doGetRequestStr(String url) {
		InputStream stream = HttpUtil.doGetRequest(url, null);
		return convertStreamToString(stream);
	}

	public static String doGetRequestStr(String url, Map<String, String> params) {
		InputStream stream = HttpUtil.doGetRequest(url, params);
		return convertStreamToString(stream);
	}

	public static InputStream doGetRequestStream(String url) {
		return HttpUtil.doGetRequest(url, null);
	}

	public static InputStream doGetRequestStream(String url,
			Map<String, String> params) {
		return HttpUtil.doGetRequest(url, params);
	}
	
	/**
	 * Logs the status code but does not check it; for error statuses getInputStream throws an
	 * IOException, which is caught and yields null. Closing the returned stream is left to the
	 * caller.
	 */
	public static InputStream doGetRequest(String url){
		InputStream stream = null;
		if(url != null){
			try {
				URL uri = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setReadTimeout(TIMEOUT);
				int stateCode = conn.getResponseCode();
				Log.i("HTTPUTIL", "httpURLConnection stateCode:" + stateCode);
				stream = conn.getInputStream();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stream;
	}

	/**
	 * Map entries are layered onto the client's defaults through a ClientParamsStack and also
	 * appended to the url; for example {q=a b} turns url into url?q=a+b. The "?" is added
	 * unconditionally, so url must not already carry a query.
	 */
	private static InputStream doGetRequest(String url,
			Map<String, String> params) {
		InputStream stream = null;
		if (url == null){
			return stream;
		}
		try {
			DefaultHttpClient httpClient = getHttpClient();
			if (params != null)
				httpClient.setParams(new ClientParamsStack(null, httpClient.getParams(), getHttpParams(params), null));
			// The entries go to the server in the query string, UTF-8 encoded.
			if (params != null && params.size() > 0)
				url += "?" + URLEncodedUtils.format(getHttpParamsList(params), HTTP.UTF_8);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResp = httpClient.execute(httpGet);
			stream = doResponseResult(httpResp);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}

	public static String doPostRequestStr(String url) {
		return convertStreamToString(doPostRequestStream(url));
	}

	public static String doPostRequestStr(String url,
			Map<String, String> params) {
		return convertStreamToString(doPostRequestStream(url, params));
	}

	public static InputStream doPostRequestStream(String url) {
		return doPostRequest(url, null);
	}

	public static InputStream doPostRequestStream(String url,
			Map<String, String> params) {
		return doPostRequest(url, params);
	}

	/**
	 * Sends the non-null entries of params as a UTF-8 form body; with a null map the request has
	 * no body. After execute, Globals.cookieStore is replaced by this client's cookie store, even
	 * when the status is not 200.
	 */
	private static InputStream doPostRequest(String url,
			Map<String, String> params) {
		InputStream stream = null;
		if (url == null)
			return stream;
		try {
			DefaultHttpClient httpClient = getHttpClient();
			if (params != null)
				httpClient.setParams(new ClientParamsStack(null, httpClient.getParams(), getHttpParams(params), null));
			HttpPost httpPost = new HttpPost(url);
			if (params != null) {
				List<NameValuePair> nvps = getHttpParamsList(params);
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
						nvps, HTTP.UTF_8);
				httpPost.setEntity(urlEncodedFormEntity);
			}
			HttpResponse httpResp = httpClient.execute(httpPost);
			Globals.cookieStore = httpClient.getCookieStore();
			stream = doResponseResult(httpResp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}
	
	/**
	 * Package-private copy of doPostRequest with the same steps and the same update of
	 * Globals.cookieStore.
	 */
	static InputStream postRequest(String url, Map<String, String> params) {
		InputStream stream = null;
		if (url == null) {
			return stream;
		}
		try {
			DefaultHttpClient httpClient = getHttpClient();
			if (params != null)
				httpClient.setParams(new ClientParamsStack(null, httpClient.getParams(), getHttpParams(params), null));
			HttpPost httpPost = new HttpPost(url);
			if (params != null) {
				List<NameValuePair> nvps = getHttpParamsList(params);
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
						nvps, HTTP.UTF_8);
				httpPost.setEntity(urlEncodedFormEntity);
			}
			HttpResponse httpResp = httpClient.execute(httpPost);
			Globals.cookieStore = httpClient.getCookieStore();
			stream = doResponseResult(httpResp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * Only status 200 yields a stream; any other status, including other 2xx codes such as 204,
	 * returns null and leaves the response body unread.
	 */
	private static InputStream doResponseResult(HttpResponse httpResp) {
		InputStream stream = null;
		if (httpResp != null) {
			int sc = httpResp.getStatusLine().getStatusCode();
			switch (sc) {
			case HttpStatus.SC_OK:
				stream = getHttpResult(httpResp);
				break;
			default:
				break;
			}
		}
		return stream;
	}

	/**
	 * Returns the raw entity stream, which the caller must read and close; a response with no
	 * entity throws inside the try and gives null.
	 */
	private static InputStream getHttpResult(HttpResponse httpResp) {
		InputStream stream = null;
		try {
			HttpEntity httpEntity = httpResp.getEntity();
			stream = httpEntity.getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}

	/***
	 * 替换忽略大小写的字符串
	 * 
	 * @param strFrom
	 *            要查找的字符串(正则)
	 * @param strTo
	 *            替换成的字符串
	 * @param strTarget
	 *            被替换的字符串
	 * @return
	 */
	public String eregi_replace(String strFrom, String strTo, String strTarget) {
		// The (?i) flag makes the whole pattern case-insensitive. strFrom is a regex, so '.'
		// matches any character, and strTo follows replaceAll rules, where $1 refers to a group.
		// For example ("abc", "x", "ABCabc") gives "xx".
		String strPattern = "(?i)" + strFrom;
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strTarget);
		if (m.find()) {
			return strTarget.replaceAll(strPattern, strTo);
		} else {
			return strTarget;
		}
	}

	/**
	 * Reads the stream as UTF-8 line by line and appends "\n" after every line, so "a\r\nb"
	 * becomes "a\nb\n". The stream is not closed here; a null stream or a read failure gives null.
	 */
	public static String convertStreamToString(InputStream is) {
		String result = null;
		if (is != null) {
			try {
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				result = sb.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
		}
		return result;
	}
	
	/**
	 * Copies the stream to filePath one byte at a time, creating or overwriting the file, and
	 * closes both streams in finally; if reading fails part of the data may already be in the
	 * file.
	 */
	public static void isToFile(InputStream inputStream, String filePath) {
		if (inputStream == null)
			return;
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(filePath);
			int a;
			while ((a = inputStream.read()) != -1) {
				fOut.write(a);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOut != null)
					fOut.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/***
	 * byte(字节)转成文件
	 * 
	 * @param byteData
	 * @param filePath
	 *            文件路径
	 */
	public static void byteToFile(byte[] byteData, String filePath)
			throws IOException {
		// Null data returns without touching the file. Otherwise filePath is created or
		// overwritten, and write errors are printed rather than thrown.
		if (byteData == null)
			return;
		OutputStream output = null;
		try {
			File file = new File(filePath);
			output = new FileOutputStream(file);
			output.write(byteData);
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/***
	 * 流转字节
	 * 
	 * @param inputStream
	 * @return
	 */
	public static byte[] isConvertByte(InputStream inputStream) {
		byte[] byteData = null;
		if (inputStream == null)
			return byteData;
		ByteArrayOutputStream output = null;
		try {
			// available() only sizes the initial buffer; the buffer grows as bytes are read one at
			// a time until the end of the stream. The input stream is not closed here.
			output = new ByteArrayOutputStream(inputStream.available());
			int byteRead;
			while ((byteRead = inputStream.read()) != -1) {
				output.write(byteRead);
			}
			byteData = output.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return byteData;
	}
}
