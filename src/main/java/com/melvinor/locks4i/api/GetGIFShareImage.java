/*
 * Asks a remote conversion service for a PNG of one image and builds the URL where that PNG is
 * served. call posts the image URL as form field "url" to SERVICE_URL, retrying up to three times,
 * then reads the "Value" id from the JSON reply. getResult stays null until this succeeds. cancel
 * stops both the retries and the line reading.
 */
package com.melvinor.locks4i.api;

import android.text.TextUtils;

import com.melvinor.locks4i.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONObject;

public class GetGIFShareImage 
{
	/**
	 * The image-to-PNG service and the base its results are served under. Tests and the start
	 * point them at the local stand-in server.
	 */
	public static String SERVICE_URL = "http://api.example/services/gifToPng";
	public static String RESULT_URL = "http://cdn.example/";
	
	private int mMaxRetires = 3;
	/**
	 * As in GetGIFList, a 200 kept here stops further attempts, so each instance converts at most
	 * once.
	 */
	private int mResultCode;
	private boolean mCancelled;
	private String mResult;
	private String mGIFURL;

	public GetGIFShareImage(String imageURL)
	{
		mGIFURL = imageURL;
	}
	
	public void cancel() 
	{
		mCancelled = true;
	}
	
	public boolean isCancelled() 
	{
		return mCancelled;
	}

	public void call() 
	{
		String response =   requestData(SERVICE_URL);
		if (!TextUtils.isEmpty(response))
		{
			parse(response);
		}
	}

	public String getResult()
	{
		return mResult;
	}
	
	/**
	 * For a reply whose Value is "a1", the result is RESULT_URL followed by "a1.png". A reply that
	 * is not valid JSON or lacks Value is logged and leaves the result null.
	 */
	private void parse(String response) 
	{
		try
		{
			JSONObject obj = new JSONObject(response);
			String imageId = obj.getString("Value");
			mResult = RESULT_URL+imageId+".png";
		}
		catch(Exception e)
		{
			Logger.l(e);
		}
	}

	private void readStream(HttpResponse response,StringBuffer sb)
	{
		InputStream content;
		try 
		{
			content = response.getEntity().getContent();
			try
			{
				BufferedReader rd;
				rd = new BufferedReader(new InputStreamReader(content,"utf-8"));
				try 
				{
					String line;
					for(line = rd.readLine();!mCancelled&&line != null;line = rd.readLine())
					{
						sb.append(line);
					}
				}
				catch (Exception e)
				{
					Logger.l(e);
				}
				rd.close();  
			}
			catch (Exception e)
			{
				Logger.l("Error while reading");
			}
			content.close();
		} catch (Exception e) 
		{
			Logger.l("Error while opening input stream");
		}
	}
	
	/**
	 * Uses a fresh DefaultHttpClient for each attempt and shuts its connection manager down after
	 * reading. After a non-200 status or an exception it waits 500 ms and clears the buffer, so
	 * only a 200 body is returned. An interrupt during the wait restores the flag and ends the
	 * retries.
	 */
	private String requestData(String url) 
	{
		HttpClient httpClient = null;
		HttpPost request = null;
		HttpResponse response = null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; !mCancelled && mResultCode != HttpStatus.SC_OK&& i < mMaxRetires; ++i) 
		{
			try 
			{
				httpClient = new DefaultHttpClient();
				request  = new HttpPost(url);
				Logger.l("request: " + url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair("url", mGIFURL));
    			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpClient.execute(request);
				mResultCode = response.getStatusLine().getStatusCode();
				if(mResultCode != HttpStatus.SC_OK)
				{
					Logger.l(response.getStatusLine().getReasonPhrase());
				}
				else
				{
					readStream(response,sb);
				}
				response.getEntity().consumeContent();
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) 
			{
				Logger.l(e);
			}
			
			if(mResultCode != HttpStatus.SC_OK)
			{
				Logger.l(5, "wait and try to load again");
				try 
				{
					Thread.sleep(500);
				} catch (InterruptedException e) 
				{
					Thread.currentThread().interrupt();
					break;
				}
				sb = new StringBuffer();
			}
		}

		return sb.toString();
	}
}
