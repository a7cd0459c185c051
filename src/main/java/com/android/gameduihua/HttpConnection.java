/*
 * Sends form-encoded POST requests over HttpURLConnection and returns the response body as a
 * string; it also opens streams for GET-style reads. The shorter overloads supply an empty body,
 * no cookie, no call type and no encoding, and all of them end in the five-argument method. A
 * non-200 status gives an empty string or a null stream rather than an exception. Failures are
 * rethrown with only their message kept.
 */
package com.android.gameduihua;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class HttpConnection {
	private static final String TAG = "HttpConnection";
	/**
	 * When cookie_val is given, it is sent as SESSIONUUID=value.
	 */
	private static String cookie_key = "SESSIONUUID";

	public static String OpenHttpConnection(String urlString) throws Exception
	{
		// The body is empty, so nothing is written, although the request method is still POST.
		return OpenHttpConnection(urlString , "", null);
	}
	
	public static String OpenHttpConnection(String urlString, String postPara, String cookie_val) throws Exception
	{
		return OpenHttpConnection(urlString , postPara, cookie_val, null, false);
	}
	
	public static String OpenHttpConnection(String urlString, String postPara, String cookie_val, String call_type) throws Exception
	{
		return OpenHttpConnection(urlString , postPara, cookie_val, call_type, false);
	}
	
	public static String OpenHttpConnection(String urlString, String postPara, String cookie_val, String call_type, boolean flagEncoding) throws Exception
	{
		BufferedReader postRes = null;
		HttpURLConnection httpConn = null;
		PrintWriter postReq = null;
		StringBuilder json = new StringBuilder();
				
		try
		{
			// With flagEncoding, the whole body string is URL-encoded, including its separators.
			// For example, "a=1&b=2" becomes "a%3D1%26b%3D2".
			if(flagEncoding == true) {
				postPara = URLEncoder.encode(postPara, "UTF-8");
			}
			
			URL url = new URL(urlString);
			
			URLConnection conn = url.openConnection();

			if (!(conn instanceof HttpURLConnection))
			{
				throw new IOException("Not an HTTP connection");
			}

			try
			{
				// This sets a process-wide system property, so it also affects later connections,
				// not only this one.
				System.setProperty("http.keepAlive", "false"); 				
				
				httpConn = (HttpURLConnection) conn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setConnectTimeout(10000);
				httpConn.setReadTimeout(10000); 
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
				httpConn.setRequestProperty("Connection", "close"); 
				// A null postPara throws here, before any request is sent. The exception is
				// rethrown as a plain Exception.
				httpConn.setRequestProperty("Content-Length", Integer.toString(postPara.getBytes().length));
				if(cookie_val != null) {
					httpConn.setRequestProperty("Cookie", cookie_key + "=" + cookie_val);
				}
				
				// Only the call type "teach_detect" sends a fixed mobile-browser User-Agent.
				if("teach_detect".equals(call_type)) {
					httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.1-update1; ko-kr; Nexus One Build/ERE27) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
				}
				
				httpConn.setUseCaches(true);
				httpConn.setDefaultUseCaches(true);
				
				// An empty body skips the write step.
				if(postPara!=null && postPara.length()>0) {
					postReq = new PrintWriter(new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8"));
					postReq.write(postPara);
					postReq.flush();
					postReq.close();
				}
				
				
				// Body lines are joined without line breaks. Any status other than 200 returns an
				// empty string.
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					postRes = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
					String readLine;
					
					while ((readLine = postRes.readLine()) != null) {
						json.append(readLine);
					}
				}
			}
			catch (IOException ioexception)
			{
				// The rethrow keeps only the message. The inner finally closes the reader and
				// disconnects, and the outer finally repeats those steps.
				throw new IOException(ioexception.getMessage());
			}
			catch (Exception exception)
			{
				throw new Exception(exception.getMessage());
			}
			finally{
				if(postRes != null){
					postRes.close();
				}
				if (httpConn != null) {
					httpConn.disconnect();
				}
			}
			
		}
		catch (IOException ioexception)
		{
			throw new IOException(ioexception.getMessage());
		}
		catch (Exception exception)
		{
			throw new Exception(exception.getMessage());
		}
		finally {
			if(postRes != null){
				postRes.close();
			}
			
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return json.toString();
	}
	
	/**
	 * Returns the open stream on status 200, or null otherwise. Any failure becomes an IOException
	 * with a fixed message.
	 */
	public static InputStream OpenHttpStreamConnection(String urlString) throws IOException {
		InputStream in = null;

		URL url = new URL(urlString);

		URLConnection conn = url.openConnection();
		HttpURLConnection httpConn = null;

		if (!(conn instanceof HttpURLConnection))
		{
			throw new IOException("Not an HTTP connection");
		}

		try
		{
			httpConn = (HttpURLConnection) conn;

			httpConn.setDoOutput(false);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setDefaultUseCaches(false);
			httpConn.connect();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				in = httpConn.getInputStream();
			}
		}
		catch (Exception ex)
		{	
			// 예외 발생 할 경우.
			throw new IOException("Error connecting");
		}
		finally
		{
			// The connection is closed only when no stream is returned. When a stream is returned,
			// the caller is responsible for closing it.
			if (httpConn != null && in == null) {
				httpConn.disconnect();
			}
		}

		return in;
	}


}
