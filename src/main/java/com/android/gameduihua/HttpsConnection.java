/*
 * Sends one HTTPS POST request and returns the response body as a single string. The two shorter
 * overloads fill in defaults and pass on to the four-argument method, which sets up TLS, headers,
 * an optional session cookie and the form body, then reads the reply. Only an HTTP 200 reply is
 * read, so any other status yields an empty string rather than an exception.
 */
package com.android.gameduihua;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsConnection {
    private static final String TAG = "HttpsConnection";
    /**
     * Name of the cookie sent in the Cookie header, so a value "abc" goes out as
     * "SESSIONUUID=abc".
     */
    private static String cookie_key = "SESSIONUUID";
    static final TrustManager[] trustAllCerts = { new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    } };
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
    /**
     * Sends an empty body and no cookie, so the request carries Content-Length 0 and no Cookie
     * header.
     */
    public static String OpenHttpsConnection(String urlname) throws Exception{
    	String resultCookie=null;
    	return OpenHttpsConnection(urlname,"",resultCookie);
    }
    public static String OpenHttpsConnection(String urlname,String postStr
    		,String resultCookie) throws Exception{
    	return OpenHttpsConnection(urlname,postStr,resultCookie,false);
    }
    public static String OpenHttpsConnection(String urlname
    		,String postStr
    		,String resultCookie,boolean getCookie) throws Exception{

        PrintWriter postReq = null;
        BufferedReader postRes = null;
        HttpsURLConnection urlConnection=null;
        StringBuilder json = new StringBuilder();
        SSLSocketFactory sf = null;
        try {
            // platform default trust managers and hostname verification
            SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null for key managers and trust managers makes the context use the platform
            // defaults.
            sc.init(null, null, new SecureRandom());
            sf = sc.getSocketFactory();

            // This is a JVM-wide system property, so it affects every later HTTP connection in the
            // process, not just this one.
            System.setProperty("http.keepAlive", "false"); 
            urlConnection = (HttpsURLConnection) new URL(urlname)
                    .openConnection();
            urlConnection.setSSLSocketFactory(sf);
            urlConnection.setConnectTimeout(10*1000);
            urlConnection.setReadTimeout(10*1000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-type","application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Connection", "close");
            // The length counts bytes in the platform default charset, matching how the writer
            // below encodes the body; for example, "a=1" gives 3, and a null body gives 0.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(postStr == null ? 0 : postStr.getBytes().length));
            if (resultCookie != null) {
                urlConnection.setRequestProperty("Cookie", cookie_key + "=" + resultCookie);
            }
            urlConnection.setUseCaches(true);
            urlConnection.setDefaultUseCaches(true);

            // The body is written only when it is non-empty, so the overload that passes "" never
            // opens the output stream.
            if ((postStr != null) && (postStr.length() > 0)){
                postReq = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                postReq.write(postStr);
                postReq.flush();
                postReq.close();
            }
            // Any status other than 200 skips reading, and the method returns the empty builder as
            // "".
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	postRes=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            	String line = null;
            	// readLine strips line terminators, so a multi-line reply is joined with no
            	// separators between the lines.
            	while ( (line = postRes.readLine()) != null ) {
            		json.append(line);
            	}
            }
            urlConnection.disconnect();
        } catch (IOException ioe) {
        	// The new exception carries only the original message, so the original stack trace and
        	// cause are not kept.
        	throw new IOException(ioe.getMessage()); 
        }catch (Exception e) {
            throw new Exception(e.getMessage());
        }finally {
        	// The finally block closes the reader and disconnects on both the success path and the
        	// failure path.
        	if (postRes!=null){postRes.close();}
        	if (urlConnection!=null){urlConnection.disconnect();}
        }
        return json.toString();
    }
}
