package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Utilities for http requests.
 *
 */
public class HttpUtil {
    private static TrustManager[] trustManagers;

    /**
     * Connection timeout for http connections 
     */
    public static final int CONNECTION_TIMEOUT = 5000;

    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    static {
        // Unpacks the encoded string table that decodeString reads from
        String[] strings = new String[41];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int offset = -1;
        int key = 125;
        boolean lastPart = false;
        while (packedLength > 0) {
            offset++;
            char[] chunk = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: mask = 81; break;
                    case 1: mask = 16; break;
                    case 2: mask = 15; break;
                    case 3: mask = 15; break;
                    case 4: mask = 19; break;
                    case 5: mask = 56; break;
                    default: mask = 45; break;
                }
                chunk[index] = (char) (chunk[index] ^ (key ^ mask));
                index++;
            } while (index < chunk.length);
            strings[count++] = new String(chunk).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0005';
            offset = -1;
            key = 68;
            lastPart = true;
        }
        encodedStrings = strings;
        decodedStrings = new String[41];
        trustManagers = null;
    }

    /**
     * Post files to URL.
     * 
     * @param postURL the url to post the files to.
     * @param filesToPost ids and file paths of the files to post.
     * @param attributes the post attributes to use along with posting the files.
     * @param username the username required to access the post url, this may be <code>null</code> if not needed.
     * @param password the password required to access the post url, this may be <code>null</code> if not needed.
     * @return the response after trying to post the files.
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public static JSONObject postFilesToURL(
        String postURL, 
        Map<String, String> filesToPost, 
        Map<String, String> attributes,
        String username,
        String password) throws Exception {
    	
        DefaultHttpClient httpClient = null;
    	try {
            if(attributes == null) {
                attributes = new HashMap<String, String>();
            }
            if(!attributes.containsKey("")) {
                attributes.put("", decodeString(-14400, 24501));
            }
            httpClient = getNewHttpClient(postURL);
            if (username != null && password != null) {
            	httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
        
            HttpPost httpPost = new HttpPost(postURL);
            
            httpPost.getParams().setParameter(decodeString(-14369, -4723), new Integer(CONNECTION_TIMEOUT));
            
            MultipartEntity entity = new MultipartEntity();
            if(filesToPost != null) {
                Iterator idsIterator = filesToPost.keySet().iterator();
                while(idsIterator.hasNext()) {
                    String id = (String) idsIterator.next();
                    String filePath = filesToPost.get(id);
                    entity.addPart(id, new FileBody(new File(filePath)));
                }
            }
            if(attributes != null) {
                Iterator attributesKeyIterator = attributes.keySet().iterator();
                while(attributesKeyIterator.hasNext()) {
                    String attributeKey = (String) attributesKeyIterator.next();
                    entity.addPart(attributeKey, new StringBody(attributes.get(attributeKey)));
                }
            }
            
            httpPost.setEntity(entity);
            httpPost.setHeader(decodeString(-14378, -31138), AdminTokenUtil.ADMIN_REFERER);
            httpPost.setHeader(decodeString(-14385, -709), AdminTokenUtil.ADMIN_REFERER);
            
            BasicResponseHandler respHandler = new BasicResponseHandler();    
            String responseStr = httpClient.execute(httpPost, respHandler);
            if(responseStr == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }
            
            return new JSONObject(responseStr);
        } catch(IOException e){
            throw handleConnectionIOException(postURL, e);
        } finally {
            if(httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        
    }

	/**
     * Post input stream to URL.
     * 
     * @param postURL the url to post the files to.
     * @param inputStreamToPost ids and inputstreams of the files to post.
     * @param props the post attributes to use along with posting the files.
     * @param headers headers for the post request, this may be <code>null</code>.
     * @param username the username required to access the post url, this may be <code>null</code> if not needed.
     * @param password the password required to access the post url, this may be <code>null</code> if not needed.
     * @return the response after trying to post the files.
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public static JSONObject postInputStreamToURL(
        String postURL, 
        Map<String, InputStream> inputStreamToPost, 
        Map<String, String> props,
        Map<String, String> headers,
        String username,
        String password) throws Exception {
        
        DefaultHttpClient httpClient = null;
        try {
            if(props == null) {
                props = new HashMap<String, String>();
            }
            if(!props.containsKey("")) {
                props.put("", decodeString(-14400, 24501));
            }
            httpClient = getNewHttpClient(postURL);
            if (username != null && password != null) {
                httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            
            HttpPost httpPost = new HttpPost(postURL);
            
            httpPost.getParams().setParameter(decodeString(-14369, -4723), new Integer(CONNECTION_TIMEOUT));
            
            MultipartEntity entity = new MultipartEntity();
            if(inputStreamToPost != null) {
                Iterator idsIterator = inputStreamToPost.keySet().iterator();
                while(idsIterator.hasNext()) {
                    String id = (String) idsIterator.next();
                    InputStream inStream = inputStreamToPost.get(id);
                    entity.addPart(id, new InputStreamBody(inStream, id));
                }
            }
            if(props != null) {
                Iterator propsKeyIterator = props.keySet().iterator();
                while(propsKeyIterator.hasNext()) {
                    String propKey = (String) propsKeyIterator.next();
                    entity.addPart(propKey, new StringBody(props.get(propKey)));
                }
            }
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if(props != null) {
                Iterator propsKeyIterator = props.keySet().iterator();
                while(propsKeyIterator.hasNext()) {
                    String propKey = (String) propsKeyIterator.next();
                    params.add(new BasicNameValuePair(propKey, props.get(propKey)));
                }
            }
            
            httpPost.setEntity(entity);  
            if(headers == null) {
                httpPost.setHeader(decodeString(-14378, -31138), AdminTokenUtil.ADMIN_REFERER);
                httpPost.setHeader(decodeString(-14385, -709), AdminTokenUtil.ADMIN_REFERER);
            } else {
                Iterator headersKeyIterator = headers.keySet().iterator();
                while(headersKeyIterator.hasNext()) {
                    String headerKey = (String) headersKeyIterator.next();
                    httpPost.setHeader(headerKey, headers.get(headerKey));
                }
            }
            
            BasicResponseHandler respHandler = new BasicResponseHandler();
            
            String responseStr = httpClient.execute(httpPost, respHandler);
          
            if(responseStr == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }
            
            return new JSONObject(responseStr);
        } catch(IOException e) {
            throw handleConnectionIOException(postURL, e);
        } finally {
            if(httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
    /**
     * Post input stream to URL.
     * 
     * @param postURL the url to post the files to.
     * @param inputStreamToPost ids and inputstreams of the files to post.
     * @param attributes the post attributes to use along with posting the files.
     * @param username the username required to access the post url, this may be <code>null</code> if not needed.
     * @param password the password required to access the post url, this may be <code>null</code> if not needed.
     * @return the response after trying to post the files.
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public static JSONObject postInputStreamToURL(
    		String postURL, 
    		Map<String, InputStream> inputStreamToPost, 
    		Map<String, String> attributes,
    		String username,
    		String password) throws Exception {
    	return postInputStreamToURL (postURL, inputStreamToPost, attributes, null, username, password);
    }
    /**
     * Posts the properties to the <code>postURL</code> and returns the response.
     * 
     * @param postURL the url to post the properties to.
     * @param props properties to post to the url.
     * @param username the username required to access the post url, this may be <code>null</code> if not needed.
     * @param password the password required to access the post url, this may be <code>null</code> if not needed.
     * @return the response from the post url.
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public static JSONObject postPropsToURL(String postURL, Map<String, String> props, String username, String password) throws Exception {
        
        props = (props == null)? new HashMap<String, String>():props;
        try {
            if(!props.containsKey("")) {
                props.put("", decodeString(-14400, 24501));
            }
        } catch (Exception e) {
            throw e;
        }
        
        try {
            if(AsyncJobsManager.isJobAsync()) {
                props.put(decodeString(-14377, -2232), AsyncJobsManager.getAsyncJobId());
            }
        } catch (Exception e) {
            throw e;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if(props != null) {
            Iterator propsKeyIterator = props.keySet().iterator();
            while(propsKeyIterator.hasNext()) {
                String propKey = (String) propsKeyIterator.next();
                params.add(new BasicNameValuePair(propKey, props.get(propKey)));
            }
        }
        
        return postToURL(postURL, params, null, username, password);
    }

    /**
     * Posts the multi-valued properties to the <code>postURL</code> and returns the response.
     * 
     * @param postURL the url to post the properties to.
     * @param props properties to post to the url.
     * @param username the username required to access the post url, this may be <code>null</code> if not needed.
     * @param password the password required to access the post url, this may be <code>null</code> if not needed.
     * @return the response from the post url.
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public static JSONObject postMultValPropsToURL(String postURL, Map<String, List<String>> props, String username, String password) throws Exception {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if(props != null) {
            Iterator propsKeyIterator = props.keySet().iterator();
            while(propsKeyIterator.hasNext()) {
                String propKey = (String) propsKeyIterator.next();
                List<String> values = props.get(propKey);
                if(values != null){
                    Iterator<String> valuesIter = values.iterator();
                    while(valuesIter.hasNext()){
                        String value = valuesIter.next();
                        params.add(new BasicNameValuePair(propKey, value));
                    }
                }
            }
        }

        params.add(new BasicNameValuePair("", decodeString(-14400, 24501)));

        return postToURL(postURL, params, null, username, password);
    }

    /**
     * Posts the form parameters to the url and returns the json response.
     * 
     * @param postURL url to post the parameters to.
     * @param props the parameter values to post.
     * @param headers headers for the post request.
     * @param username username to send along with the post request, this may be <code>null</code> if username is not required.
     * @param password password to send along with the post request, this may be <code>null</code> if password is not required.
     * @return the json response, or exception.
     * @throws Exception
     */
    public static JSONObject postToURL(
        String postURL, 
        List<NameValuePair> props, 
        Map<String, String> headers,
        String username, 
        String password) throws Exception {
    	
    	DefaultHttpClient httpClient = null;
    	try {
	        httpClient = getNewHttpClient(postURL);
	        if (username != null && password != null) {
	            httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
	        }
	        
	        HttpPost httpPost = new HttpPost(postURL);
	        
	        httpPost.getParams().setParameter(decodeString(-14369, -4723), new Integer(CONNECTION_TIMEOUT));
	       
	        httpPost.setEntity(new UrlEncodedFormEntity(props, decodeString(-14391, 8019)));
	        
	        if(headers != null) {
	            Iterator headersKeyIterator = headers.keySet().iterator();
	            while(headersKeyIterator.hasNext()) {
	                String headerKey = (String) headersKeyIterator.next();
	                httpPost.setHeader(headerKey, headers.get(headerKey));
	            }
	        }
	        
	        if(headers == null || (!headers.containsKey(decodeString(-14378, -31138)) && !headers.containsKey(decodeString(-14385, -709)))) {
	        	httpPost.setHeader(decodeString(-14378, -31138), AdminTokenUtil.ADMIN_REFERER);
	        	httpPost.setHeader(decodeString(-14385, -709), AdminTokenUtil.ADMIN_REFERER);
	        }
	
	        BasicResponseHandler respHandler = new BasicResponseHandler();
	        
	        String responseStr = httpClient.execute(httpPost, respHandler);    
	        if(responseStr == null) {
	            throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
	        }
	        return new JSONObject(responseStr);
    	} catch(IOException e){
           throw handleConnectionIOException(postURL, e);
        } finally {
        	if(httpClient != null) {
            	httpClient.getConnectionManager().shutdown();
            }
        }
    }
    
    /**
     * Posts the form parameters to the url and returns the response.
     * 
     * @param postURL url to post the parameters to.
     * @param props the parameter values to post.
     * @param headers headers for the post request.
     * @param username username to send along with the post request, this may be <code>null</code> if username is not required.
     * @param password password to send along with the post request, this may be <code>null</code> if password is not required.
     * @return the response string, or exception.
     * @throws Exception
     */
    public static String post(
        String postURL, 
        List<NameValuePair> props, 
        Map<String, String> headers,
        String username, 
        String password) throws Exception {
    	
    	DefaultHttpClient httpClient = null;
    	try {
			httpClient = getNewHttpClient(postURL);
			if (username != null && password != null) {
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}
			
			HttpPost httpPost = new HttpPost(postURL);
			
			httpPost.getParams().setParameter(decodeString(-14369, -4723), new Integer(CONNECTION_TIMEOUT));
			
			httpPost.setEntity(new UrlEncodedFormEntity(props, decodeString(-14391, 8019)));
			
			if(headers != null) {
			    Iterator headersKeyIterator = headers.keySet().iterator();
			    while(headersKeyIterator.hasNext()) {
			        String headerKey = (String) headersKeyIterator.next();
			        httpPost.setHeader(headerKey, headers.get(headerKey));
			    }
			}
			
			if(headers == null || (!headers.containsKey(decodeString(-14378, -31138)) && !headers.containsKey(decodeString(-14385, -709)))) {
				httpPost.setHeader(decodeString(-14378, -31138), AdminTokenUtil.ADMIN_REFERER);
				httpPost.setHeader(decodeString(-14385, -709), AdminTokenUtil.ADMIN_REFERER);
			}
			
			BasicResponseHandler respHandler = new BasicResponseHandler();
			
			String responseStr = httpClient.execute(httpPost, respHandler);    
			if(responseStr == null) {
			    throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
			}
			return responseStr;
    	} catch(IOException e){
           throw handleConnectionIOException(postURL, e);
        } finally {
        	if(httpClient != null) {
            	httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Sends a GET request to the <code>postURL</code> and returns the json response.
     * 
     * @param postURL url to get the response from
     * @param props not used.
     * @param headers headers to add to request
     * @return the response from the url.
     * @throws Exception
     */
    public static JSONObject getFromURL(String postURL, List<NameValuePair> props, Map<String, String> headers) throws Exception {

   		DefaultHttpClient httpClient = null;
   		InputStream in = null;
   		try{
	   		httpClient = getNewHttpClient(postURL);
			HttpGet httpGet = new HttpGet(postURL);
			httpGet.getParams().setParameter(decodeString(-14369, -4723), new Integer(CONNECTION_TIMEOUT));
	
		    if(headers != null) {
		        Iterator headersKeyIterator = headers.keySet().iterator();
		        while(headersKeyIterator.hasNext()) {
		            String headerKey = (String) headersKeyIterator.next();
		            httpGet.setHeader(headerKey, headers.get(headerKey));
		        }
		    }
	
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			in = httpEntity.getContent();
			
			byte[] buf = StreamUtil.readBytesFromStream(in);
			return new JSONObject(new String(buf));
		
   		}   	
		catch(IOException e) {
			String agsHost = HttpUtil.getHost(postURL);
			throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(agsHost).message());
		}
		finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			
			try {
				if(httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
					
			} catch (Exception e) {
				throw e;
			}
			
        }
    }
    
    /**
     * Gets the properties provided in the <code>props</code> as form parameters by
     * sending a GET request to the <code>postURL</code>
     * 
     * @param postURL url to get the response from
     * @param props attributes to send to the url (as form parameters).
     * @param username - username needed to authenticate at HttpMethod
     * @param password - password needed to authenticate at the HttpMethod
     * @return the response from the url.
     * @throws Exception
     */
    public static InputStream getFromURL(
            String postURL,
            Map<String, String> props, 
            String username, 
            String password) throws Exception {
    	return getFromURL(postURL, props, username, password, null);
    }
    
    /**
     * Posts the properties to the <code>postURL</code> and returns the response.
     * 
     * @param postURL the url to post the properties to.
     * @param props properties to post to the url.
     * @param headers headers to send to the url.
     * @return the response from the post url.
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public static JSONObject postPropsToURL (String postURL, Map<String, String> props, Map<String, String> headers) throws Exception {
        
        props = (props == null)? new HashMap<String, String>():props;
        try {
            if(!props.containsKey("")) {
                props.put("", decodeString(-14376, 14798));
            }
        } catch (Exception e) {
            throw e;
        }
        
        try {
            if(AsyncJobsManager.isJobAsync()) {
                props.put(decodeString(-14358, 15257), AsyncJobsManager.getAsyncJobId());
            }
        } catch (Exception e) {
            throw e;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if(props != null) {
            Iterator propsKeyIterator = props.keySet().iterator();
            while(propsKeyIterator.hasNext()) {
                String propKey = (String) propsKeyIterator.next();
                params.add(new BasicNameValuePair(propKey, props.get(propKey)));
            }
        }
        
        return postToURL(postURL, params, headers, null, null);
    }
    
    /**
     * Posts the properties to the <code>postURL</code> and returns the response.
     * 
     * @param postURL the url to post the properties to.
     * @param props properties to post to the url.
     * @param headers headers to send to the url.
     * @return the response from the post url.
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public static String postProps (String postURL, Map<String, String> props, Map<String, String> headers) throws Exception {
        
        props = (props == null)? new HashMap<String, String>():props;
        try {
            if(!props.containsKey("")) {
                props.put("", decodeString(-14400, 24501));
            }
        } catch (Exception e) {
            throw e;
        }
        
        try {
            if(AsyncJobsManager.isJobAsync()) {
                props.put(decodeString(-14377, -2232), AsyncJobsManager.getAsyncJobId());
            }
        } catch (Exception e) {
            throw e;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if(props != null) {
            Iterator propsKeyIterator = props.keySet().iterator();
            while(propsKeyIterator.hasNext()) {
                String propKey = (String) propsKeyIterator.next();
                params.add(new BasicNameValuePair(propKey, props.get(propKey)));
            }
        }
        
        return post(postURL, params, headers, null, null);
    }
    
    /**
     * Gets the properties provided in the <code>props</code> as form parameters by
     * sending a GET request to the <code>postURL</code>
     * 
     * @param postURL url to get the response from
     * @param props attributes to send to the url (as form parameters).
     * @param username username needed to access the HttpMethod
     * @param password password needed to access the HttpMethod
     * @param headers headers to send to the url
     * @return the response from the url.
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public static InputStream getFromURL(
        String postURL,
        Map<String, String> props, 
        String username, 
        String password,
        Map<String, String> headers) throws Exception {

    	DefaultHttpClient httpClient = null;
    	InputStream in = null;
   		ByteArrayInputStream bIn = null;
   		try{
	        props = (props == null)? new HashMap<String, String>():props;
	        try {
	            if(!props.containsKey("")) {
	                props.put("", decodeString(-14400, 24501));
	            }
	        } catch (Exception e) {
	            throw e;
	        }
	
	        String params = "";
	        if(props != null) {
	            Iterator propsKeyIterator = props.keySet().iterator();
	            while(propsKeyIterator.hasNext()) {
	                String propKey = (String) propsKeyIterator.next();
	                params += java.net.URLEncoder.encode(propKey, decodeString(-14391, 8019)) + "" + java.net.URLEncoder.encode(props.get(propKey), decodeString(-14391, 8019)) + "";
	            }
	        }
	        
	        postURL = postURL + "" + params;
	        
	        httpClient = getNewHttpClient(postURL);
			if (username != null && password != null) {
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}
			
			HttpGet httpGet = new HttpGet(postURL);
			
			httpGet.getParams().setParameter(decodeString(-14369, -4723), new Integer(CONNECTION_TIMEOUT));	
	
		    if(headers != null) {
		        Iterator headersKeyIterator = headers.keySet().iterator();
		        while(headersKeyIterator.hasNext()) {
		            String headerKey = (String) headersKeyIterator.next();
		            httpGet.setHeader(headerKey, headers.get(headerKey));
		        }
		    }
	
			if(headers == null || (!headers.containsKey(decodeString(-14378, -31138)) && !headers.containsKey(decodeString(-14385, -709)))) {
				httpGet.setHeader(decodeString(-14378, -31138), AdminTokenUtil.ADMIN_REFERER);
				httpGet.setHeader(decodeString(-14385, -709), AdminTokenUtil.ADMIN_REFERER);
			}
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			in = httpEntity.getContent();
			
			byte[] buf = StreamUtil.readBytesFromStream(in);

			bIn = new ByteArrayInputStream(buf);
			return bIn;

   		} 
		catch(IOException e) {
			throw handleConnectionIOException(postURL, e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			
			try {
				if(httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
					
			} catch (Exception e) {
				throw e;
			}
        }
		
    }
    
	public static DownloadFileResponse getDownloadFileResponseFromURL(
        String postURL,
        Map<String, String> props, 
        String username, 
        String password) throws Exception {

    	DefaultHttpClient httpClient = null;
    	InputStream in = null;

   		try{
	        props = (props == null)? new HashMap<String, String>():props;

	        String params = "";
	        if(props != null) {
	            Iterator propsKeyIterator = props.keySet().iterator();
	            while(propsKeyIterator.hasNext()) {
	                String propKey = (String) propsKeyIterator.next();
	                params += java.net.URLEncoder.encode(propKey, decodeString(-14399, -2054)) + "" + java.net.URLEncoder.encode(props.get(propKey), decodeString(-14391, 8019)) + "";
	            }
	        }
	        
	        postURL = postURL + "" + params;
	        
	        httpClient = getNewHttpClient(postURL);
			if (username != null && password != null) {
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}
			
			HttpGet httpGet = new HttpGet(postURL);
			httpGet.getParams().setParameter(decodeString(-14392, 14510), new Integer(CONNECTION_TIMEOUT));
			
			httpGet.setHeader(decodeString(-14387, -32658), AdminTokenUtil.ADMIN_REFERER);
			httpGet.setHeader(decodeString(-14383, -27089), AdminTokenUtil.ADMIN_REFERER);
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			DownloadFileResponse downloadFileResp = new DownloadFileResponse();
			HttpEntity httpEntity = httpResponse.getEntity();
			
			
			Header[] headers = httpResponse.getAllHeaders();
			String filename="";
			for(int i=0;i<headers.length;i++) {
				if(headers[i].getName().equalsIgnoreCase(decodeString(-14396, -2570))) {
					String disposition = headers[i].getValue();
					if(disposition != null) {
						int p = disposition.indexOf(decodeString(-14397, -28723));
						if(p>0) {
							filename = disposition.substring(p+10, disposition.length()-1);
						}
					}
					// only the first matching header is read
					break;
				}
			}
			
			downloadFileResp.setFilename(filename);
			in = httpEntity.getContent();
			byte[] buf = IOUtils.toByteArray(in);
			downloadFileResp.setFileLength(buf.length);
				
			ByteArrayInputStream bios = new ByteArrayInputStream(buf);
			downloadFileResp.setInstream(bios);
			
			downloadFileResp.setData(buf);
			
			return downloadFileResp;
   		} 
		catch(IOException e) {
			throw handleConnectionIOException(postURL, e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			
			try {
				if(httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
					
			} catch (Exception e) {
				throw e;
			}
		}
    }

    /**
     * Handles IOException thrown on executing
     * 
     * @param e IOException to handle
     * @param postURL url used to open connection
     * 
     * @return the IOException to throw
     */
    protected static IOException handleConnectionIOException(String postURL, IOException e) {
        String postURLToDisplay = URLUtil.getUrlWithoutQueryParameters(postURL);
        
        String detailedMessage = AgsadminLogCode.AGS_COMPONENT_CONNECTION_ERROR.params(postURLToDisplay).message();
        detailedMessage += decodeString(-14355, -18819) + e.getMessage();
        return new IOException(detailedMessage);
    }
    
    /**
     * Asserts that the response from the url was successful.
     * 
     * @param jsonResponse the response from the url.
     * @param postURL the url that it posted to.
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public static void assertResponseSuccess(JSONObject jsonResponse, String postURL) throws Exception{
            if(jsonResponse.has(decodeString(-14372, 4140))) {
                String status = jsonResponse.getString(decodeString(-14393, -5093));
                if(status.equalsIgnoreCase(decodeString(-14388, -23252))) {
                    StringBuilder responseMsg = new StringBuilder(decodeString(-14371, -8216));
                    JSONArray responseMessages = jsonResponse.optJSONArray(decodeString(-14398, 27305));
                    if(responseMessages != null) {
                        responseMsg = new StringBuilder();
                    	for(int i=0; i< responseMessages.length(); i++) {
                            responseMsg.append(responseMessages.get(i));
                        }
                    }
                    throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(postURL, responseMsg).message());
                }
                
            } else if(jsonResponse.has(decodeString(-14382, 17493))) {
                boolean success = jsonResponse.getBoolean(decodeString(-14390, 28636));
                if(!success) {
                    StringBuilder responseMsg = new StringBuilder(decodeString(-14370, -23840));
                    JSONArray responseMessages = jsonResponse.optJSONArray(decodeString(-14353, 19360));
                    if(responseMessages != null) {
                        responseMsg = new StringBuilder();
                        for(int i=0; i< responseMessages.length(); i++) {
                            responseMsg.append(responseMessages.get(i));
                        }
                    }
                    throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(postURL, responseMsg).message());
                }
            }
            if(jsonResponse.has(decodeString(-14374, -10332))){
                JSONObject jsonError = jsonResponse.getJSONObject(decodeString(-14374, -10332));
                int code = jsonError.optInt(decodeString(-14364, -1347)); 
                String msg = jsonError.optString(decodeString(-14395, -17672));
                if(msg == null) {
                    msg = decodeString(-14380, 8646);
                }
                
                throw new HttpException(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(postURL, msg).message(), code);
            }
    }

    /**
     * Checks to see if the URL is alive by performing a get request.
     * 
     * @param urlString the url to check to see if it is alive.
     * @return true if the url is alive, false otherwise.
     */
	public static boolean isURLAlive(String urlString) { 
       	if (urlString == null)
       		return false;

		HttpGet getRequest = null;
		DefaultHttpClient httpClient = null;
        try {
            URL url = new URL(urlString); 
            if (url.getProtocol().toLowerCase().equals(decodeString(-14379, -1329))) { 
                url.openConnection().connect(); 
                return true; 
            } 
			getRequest = new HttpGet(urlString);
			httpClient = getNewHttpClient(urlString);
			HttpResponse httpResponse = httpClient.execute(getRequest);
			HttpEntity httpEntity = httpResponse.getEntity(); 
			if (httpResponse.getStatusLine().getStatusCode() <= 499) 
			{
				return true;
			} 
			return false; 
        } 
        catch (Exception e) { 
            try {
				if(getRequest != null) {
					getRequest.abort();
				}
			} catch (Exception e1) {
				throw e1;
			}
			return false;
        } finally {
        	try {
    			if(httpClient != null) {
    				httpClient.getConnectionManager().shutdown();
				}
    		} catch (Exception e) {
    			throw e;
    		}
        }
    } 

	 /** 
     * Gets the host name from the URL. 
     * 
     * @param urlString the URL to get the host name from. 
     * @return the host name if this is valid URL, null if not. 
     */ 
	public static String getHost( String urlString){ 
		URL url;
		if (urlString == null){
			return null;
		}

		try
		{
			url = new URL( urlString );
		}
		catch (Exception e)
		{
			return null;
		}
		
		return url.getHost();
	}
	
	public static String getHttpsAdminUrl(String agsurl) {
		
		if (agsurl == null) return null;
		
		if(agsurl.startsWith(decodeString(-14389, 18156))){
			
			return agsurl;
			
		} else {
		
			String httpsUrl = agsurl.replace(decodeString(-14356, -6852), decodeString(-14359, 2954));
			
			return httpsUrl.replace(decodeString(-14375, -20745), decodeString(-14394, -29136));
			
		}
		
	}
	
	public static String getHttpAdminUrl(String agsurl) {
		
		if (agsurl == null) return null;
		
		if(agsurl.startsWith(decodeString(-14384, 19130))){
			
			return agsurl;
			
		} else {
		
			String httpUrl = agsurl.replace(decodeString(-14359, 2954), decodeString(-14384, 19130));
			
			return httpUrl.replace(decodeString(-14357, 25812), decodeString(-14354, -12317));
			
		}
		
	}
	
	public static String getAdminUrlComplement(String agsurl) {
		
		if (agsurl == null) return null;
		
		if (agsurl.startsWith(decodeString(-14359, 2954)) && agsurl.contains(decodeString(-14357, 25812))) {
			return agsurl.replace(decodeString(-14359, 2954), decodeString(-14384, 19130)).replace(decodeString(-14357, 25812), decodeString(-14354, -12317));
		} else if (agsurl.startsWith(decodeString(-14384, 19130)) && agsurl.contains(decodeString(-14354, -12317))) {
			return agsurl.replace(decodeString(-14384, 19130), decodeString(-14359, 2954)).replace(decodeString(-14354, -12317), decodeString(-14357, 25812));
		}
			
		return agsurl;
	}
	
	public static DefaultHttpClient getNewHttpClient(String postURL) throws Exception {
		Args.checkForNull(new Object[] { postURL });
		URL url = new URL(postURL);
		
		if(url.getProtocol().equalsIgnoreCase(decodeString(-14381, 27391))) {
			return new DefaultHttpClient();
		}

		SSLContext sc = SSLContext.getInstance(decodeString(-14373, 24844));
		// server certificates and host names are checked against the platform defaults
		sc.init(null, null, new SecureRandom());
		SSLSocketFactory ssf = new SSLSocketFactory(sc, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		int port = ((url.getPort() != -1) ? url.getPort() : url.getDefaultPort());
		
		Scheme scheme = new Scheme(decodeString(-14386, 6179), port, ssf);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(scheme);
		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(schemeRegistry);
		return new DefaultHttpClient(ccm);
	}
	
	public static Map<String, String> getParameterMapFromRequest(HttpServletRequest request) {
		@SuppressWarnings("unchecked")
		Enumeration<String> parameterNames = request.getParameterNames();
		
		Map<String, String> parameterMap = new HashMap<String, String>();
		while(parameterNames.hasMoreElements()) {
			String nextParam = parameterNames.nextElement();
			parameterMap.put(nextParam, request.getParameter(nextParam));
		}
		
		parameterMap.put("", decodeString(-14360, -8196));		
		return parameterMap;
	}

	/**
	 * Returns the decoded string for the given id, decoding and caching it on first use.
	 */
	private static String decodeString(int id, int seed) {
		int index = (id ^ 0xffffc7cc) & 0xffff;
		if (encodedStrings[index] == null) return "";
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			int shift;
			switch (chars[0] & 0xff) {
				case 0: shift = 42; break;
				case 1: shift = 154; break;
				case 2: shift = 120; break;
				case 3: shift = 4; break;
				case 4: shift = 74; break;
				case 5: shift = 166; break;
				case 6: shift = 123; break;
				case 7: shift = 144; break;
				case 8: shift = 147; break;
				case 9: shift = 214; break;
				case 10: shift = 46; break;
				case 11: shift = 204; break;
				case 12: shift = 60; break;
				case 13: shift = 245; break;
				case 14: shift = 136; break;
				case 15: shift = 200; break;
				case 16: shift = 191; break;
				case 17: shift = 165; break;
				case 18: shift = 80; break;
				case 19: shift = 156; break;
				case 20: shift = 103; break;
				case 21: shift = 76; break;
				case 22: shift = 55; break;
				case 23: shift = 3; break;
				case 24: shift = 229; break;
				case 25: shift = 54; break;
				case 26: shift = 183; break;
				case 27: shift = 110; break;
				case 28: shift = 189; break;
				case 29: shift = 255; break;
				case 30: shift = 39; break;
				case 31: shift = 65; break;
				case 32: shift = 238; break;
				case 33: shift = 37; break;
				case 34: shift = 124; break;
				case 35: shift = 43; break;
				case 36: shift = 53; break;
				case 37: shift = 249; break;
				case 38: shift = 232; break;
				case 39: shift = 225; break;
				case 40: shift = 20; break;
				case 41: shift = 193; break;
				case 42: shift = 13; break;
				case 43: shift = 169; break;
				case 44: shift = 158; break;
				case 45: shift = 16; break;
				case 46: shift = 71; break;
				case 47: shift = 24; break;
				case 48: shift = 246; break;
				case 49: shift = 212; break;
				case 50: shift = 176; break;
				case 51: shift = 172; break;
				case 52: shift = 15; break;
				case 53: shift = 72; break;
				case 54: shift = 199; break;
				case 55: shift = 86; break;
				case 56: shift = 109; break;
				case 57: shift = 235; break;
				case 58: shift = 113; break;
				case 59: shift = 242; break;
				case 60: shift = 159; break;
				case 61: shift = 134; break;
				case 62: shift = 223; break;
				case 63: shift = 2; break;
				case 64: shift = 150; break;
				case 65: shift = 145; break;
				case 66: shift = 18; break;
				case 67: shift = 131; break;
				case 68: shift = 64; break;
				case 69: shift = 21; break;
				case 70: shift = 83; break;
				case 71: shift = 173; break;
				case 72: shift = 152; break;
				case 73: shift = 22; break;
				case 74: shift = 7; break;
				case 75: shift = 151; break;
				case 76: shift = 187; break;
				case 77: shift = 70; break;
				case 78: shift = 234; break;
				case 79: shift = 73; break;
				case 80: shift = 237; break;
				case 81: shift = 102; break;
				case 82: shift = 52; break;
				case 83: shift = 51; break;
				case 84: shift = 23; break;
				case 85: shift = 240; break;
				case 86: shift = 190; break;
				case 87: shift = 180; break;
				case 88: shift = 75; break;
				case 89: shift = 11; break;
				case 90: shift = 184; break;
				case 91: shift = 226; break;
				case 92: shift = 132; break;
				case 93: shift = 207; break;
				case 94: shift = 96; break;
				case 95: shift = 17; break;
				case 96: shift = 112; break;
				case 97: shift = 26; break;
				case 98: shift = 128; break;
				case 99: shift = 10; break;
				case 100: shift = 105; break;
				case 101: shift = 239; break;
				case 102: shift = 90; break;
				case 103: shift = 0; break;
				case 104: shift = 38; break;
				case 105: shift = 32; break;
				case 106: shift = 160; break;
				case 107: shift = 62; break;
				case 108: shift = 198; break;
				case 109: shift = 61; break;
				case 110: shift = 19; break;
				case 111: shift = 36; break;
				case 112: shift = 9; break;
				case 113: shift = 111; break;
				case 114: shift = 148; break;
				case 115: shift = 153; break;
				case 116: shift = 227; break;
				case 117: shift = 41; break;
				case 118: shift = 141; break;
				case 119: shift = 119; break;
				case 120: shift = 181; break;
				case 121: shift = 98; break;
				case 122: shift = 116; break;
				case 123: shift = 185; break;
				case 124: shift = 129; break;
				case 125: shift = 210; break;
				case 126: shift = 101; break;
				case 127: shift = 1; break;
				case 128: shift = 114; break;
				case 129: shift = 85; break;
				case 130: shift = 168; break;
				case 131: shift = 146; break;
				case 132: shift = 140; break;
				case 133: shift = 188; break;
				case 134: shift = 122; break;
				case 135: shift = 45; break;
				case 136: shift = 115; break;
				case 137: shift = 14; break;
				case 138: shift = 34; break;
				case 139: shift = 138; break;
				case 140: shift = 221; break;
				case 141: shift = 28; break;
				case 142: shift = 29; break;
				case 143: shift = 31; break;
				case 144: shift = 194; break;
				case 145: shift = 243; break;
				case 146: shift = 254; break;
				case 147: shift = 174; break;
				case 148: shift = 224; break;
				case 149: shift = 244; break;
				case 150: shift = 233; break;
				case 151: shift = 127; break;
				case 152: shift = 84; break;
				case 153: shift = 216; break;
				case 154: shift = 69; break;
				case 155: shift = 167; break;
				case 156: shift = 196; break;
				case 157: shift = 143; break;
				case 158: shift = 48; break;
				case 159: shift = 47; break;
				case 160: shift = 220; break;
				case 161: shift = 95; break;
				case 162: shift = 130; break;
				case 163: shift = 5; break;
				case 164: shift = 137; break;
				case 165: shift = 88; break;
				case 166: shift = 217; break;
				case 167: shift = 87; break;
				case 168: shift = 58; break;
				case 169: shift = 163; break;
				case 170: shift = 211; break;
				case 171: shift = 78; break;
				case 172: shift = 206; break;
				case 173: shift = 8; break;
				case 174: shift = 50; break;
				case 175: shift = 89; break;
				case 176: shift = 93; break;
				case 177: shift = 215; break;
				case 178: shift = 202; break;
				case 179: shift = 79; break;
				case 180: shift = 126; break;
				case 181: shift = 253; break;
				case 182: shift = 92; break;
				case 183: shift = 252; break;
				case 184: shift = 27; break;
				case 185: shift = 59; break;
				case 186: shift = 175; break;
				case 187: shift = 241; break;
				case 188: shift = 99; break;
				case 189: shift = 222; break;
				case 190: shift = 106; break;
				case 191: shift = 33; break;
				case 192: shift = 30; break;
				case 193: shift = 201; break;
				case 194: shift = 133; break;
				case 195: shift = 56; break;
				case 196: shift = 231; break;
				case 197: shift = 203; break;
				case 198: shift = 218; break;
				case 199: shift = 125; break;
				case 200: shift = 81; break;
				case 201: shift = 236; break;
				case 202: shift = 164; break;
				case 203: shift = 161; break;
				case 204: shift = 251; break;
				case 205: shift = 25; break;
				case 206: shift = 177; break;
				case 207: shift = 35; break;
				case 208: shift = 209; break;
				case 209: shift = 57; break;
				case 210: shift = 100; break;
				case 211: shift = 6; break;
				case 212: shift = 205; break;
				case 213: shift = 97; break;
				case 214: shift = 142; break;
				case 215: shift = 213; break;
				case 216: shift = 162; break;
				case 217: shift = 179; break;
				case 218: shift = 117; break;
				case 219: shift = 66; break;
				case 220: shift = 208; break;
				case 221: shift = 107; break;
				case 222: shift = 171; break;
				case 223: shift = 228; break;
				case 224: shift = 195; break;
				case 225: shift = 68; break;
				case 226: shift = 135; break;
				case 227: shift = 94; break;
				case 228: shift = 155; break;
				case 229: shift = 250; break;
				case 230: shift = 44; break;
				case 231: shift = 157; break;
				case 232: shift = 82; break;
				case 233: shift = 108; break;
				case 234: shift = 77; break;
				case 235: shift = 121; break;
				case 236: shift = 40; break;
				case 237: shift = 197; break;
				case 238: shift = 67; break;
				case 239: shift = 186; break;
				case 240: shift = 248; break;
				case 241: shift = 139; break;
				case 242: shift = 192; break;
				case 243: shift = 247; break;
				case 244: shift = 182; break;
				case 245: shift = 63; break;
				case 246: shift = 12; break;
				case 247: shift = 104; break;
				case 248: shift = 91; break;
				case 249: shift = 170; break;
				case 250: shift = 230; break;
				case 251: shift = 178; break;
				case 252: shift = 219; break;
				case 253: shift = 149; break;
				case 254: shift = 118; break;
				default: shift = 49; break;
			}
			int lowKey = (seed & 0xff) - shift;
			if (lowKey < 0) {
				lowKey += 256;
			}
			int highKey = ((seed & 0xffff) >>> 8) - shift;
			if (highKey < 0) {
				highKey += 256;
			}
			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] = (char) (chars[i] ^ lowKey);
					lowKey = ((lowKey >>> 3 | lowKey << 5) ^ chars[i]) & 0xff;
				} else {
					chars[i] = (char) (chars[i] ^ highKey);
					highKey = ((highKey >>> 3 | highKey << 5) ^ chars[i]) & 0xff;
				}
			}
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}
	
	/**
	 * Encapsulates InputStream and filename for downloaded file, as well as data for file as byte array
	 *
	 */
	public static class DownloadFileResponse {
		int fileLength;
		String filename;
		InputStream instream;
		byte[] data;

		public DownloadFileResponse() {
		}
		
		public DownloadFileResponse(int fileLength, String filename, InputStream instream) {
			this.fileLength = fileLength;
			this.filename = filename;
			this.instream = instream;
		}

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] data) {
			this.data = data;
		}
		
		public int getFileLength() {
			return fileLength;
		}

		public void setFileLength(int fileLength) {
			this.fileLength = fileLength;
		}

		public String getFilename() {
			return filename;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}

		public InputStream getInstream() {
			return instream;
		}

		public void setInstream(InputStream instream) {
			this.instream = instream;
		}
	}

}
