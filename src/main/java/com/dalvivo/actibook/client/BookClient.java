/*
 * Posts a content id, password and device string as a UTF-8 form to a given URL and returns the
 * response body as text. The HTTP client is created per call and shut down on every exit path.
 */
package com.dalvivo.actibook.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class BookClient {
    
    public static String checkContentsResult(String contentId, String contentPass, String contentsDevice, String url) throws IOException{
    	// Starting from "" means a non-200 status or a caught exception returns an empty string.
    	// Only a null response returns null.
    	String resultString = "";
    	// パラメータを生成する
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	// The form field names are fixed and must match what the server expects.
    	params.add(new BasicNameValuePair("Contents_ID", contentId));
    	params.add(new BasicNameValuePair("Contents_PWD", contentPass));
    	params.add(new BasicNameValuePair("Contents_Device", contentsDevice));

	    HttpPost httpPost = new HttpPost(url);
	    HttpClient httpClient = new DefaultHttpClient();
        try {
        	httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);
	        
			// This early return shuts the client down itself, because it skips the shutdown after
			// the status check.
			if (httpResponse == null) {
				//サーバとの接続に失敗した場合は
				httpClient.getConnectionManager().shutdown();
		        return null;
	    	}
		   
	    	// Only status 200 reads the body. Any other status leaves resultString empty.
	    	if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	    	{
	        	//リクエストの結果を'resultString'に代入
	        	resultString = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
	        	System.out.println("result return："+resultString);
	        }
	        
	        httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            httpClient.getConnectionManager().shutdown();
        }
		return resultString;
    }
}
