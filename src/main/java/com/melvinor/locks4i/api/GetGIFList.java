/*
 * Performs blocking HTTP GETs over HttpURLConnection and downloads files either into memory or
 * into app-private storage. call runs requestData, which retries up to three times until a 200
 * arrives, and keeps a non-empty body for GetResponse. IsError tells whether the last status read
 * was not 200. cancel sets a flag read by both the retry loop and the line reader, so a cancelled
 * request returns what it had read so far. The file helpers name each saved file after the URL's
 * last path segment, which is also how isFileExists looks it up.
 */
package com.melvinor.locks4i.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.melvinor.locks4i.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpStatus;

public class GetGIFList 
{
	/**
	 * Base of every photo network API request line. Tests and the start point it at the local
	 * stand-in server.
	 */
	public static String API_URL = "https://api.instagram.com/v1";
	
	private int mMaxRetires = 3;
	/**
	 * Stays at 200 once a request succeeds, and the loop in requestData runs only while it
	 * differs, so each instance completes at most one successful request.
	 */
	private int mResultCode;
	private boolean mCancelled;
	private String mResponse;
	private boolean mIsError = false;

	public GetGIFList()
	{
		
	}
	
	public void cancel() 
	{
		mCancelled = true;
	}
	
	public boolean isCancelled() 
	{
		return mCancelled;
	}

	
	public boolean IsError()
	{
		return mIsError;
	}
	
	/**
	 * An empty result leaves GetResponse at its earlier value, which is null on a fresh instance,
	 * so callers test for both null and empty.
	 */
	public void call(String req) 
	{
		String response =   requestData(req);
		if (!TextUtils.isEmpty(response))
		{
			Logger.l("call -not empty");
			parse(response);
		}
	}

	public String GetResponse()
	{
		return mResponse;
	}
	
	private void parse(String response) 
	{
		mResponse = response;
		Logger.l("parse");
	}

	/**
	 * Lines are joined without their line breaks, and reading stops early on cancel, leaving a
	 * partial body in sb.
	 */
	private void readStream(InputStream content,StringBuffer sb)
	{
		BufferedReader rd;
		try 
		{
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
			try {
				Logger.l("Error while reading");
			} catch (Exception e1) {
				Logger.l("Error while opening input stream");
				return;
			} 
		} 
		try {
			content.close();
		} catch (Exception e1) {
			Logger.l("Error while opening input stream");
		} 
	}
	
	/**
	 * A non-200 answer waits 500 ms before the next try, while a thrown exception retries at once.
	 * The buffer is written only on a 200, so the result is that body or the empty string. An
	 * exception before the status is read leaves mIsError at its previous value.
	 */
	public String requestData(String url) 
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; !mCancelled && mResultCode != HttpStatus.SC_OK&& i < mMaxRetires; ++i) 
		{
			HttpURLConnection urlConnection = null;
			try 
			{
				URL aURL = new URL(url);
				urlConnection =  (HttpURLConnection) aURL.openConnection();
				// Any answer other than 200 (a refused token, say) marks this request as failed.
				mIsError = urlConnection.getResponseCode() != HttpStatus.SC_OK;
				if(urlConnection.getResponseCode() ==HttpStatus.SC_OK)
				{
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					readStream(in,sb);
					mResultCode = HttpStatus.SC_OK;
				}
				else
				{
					Logger.l("error occurs response ="+urlConnection.getResponseMessage());
					Thread.sleep(500);
				}
				urlConnection.disconnect();
			} catch (Exception e) 
			{
				Logger.l(e);
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}

		return sb.toString();
	}

	/**
	 * Compares against the names of the app's private files; any exception during the lookup
	 * yields false.
	 */
	public boolean isFileExists(String url,Context ctx)
	{
		boolean retVal = false;
		try 
		{
			String lastSegment = Uri.parse(url).getLastPathSegment();
			for(String file : ctx.fileList())
			{
				if(file.equals(lastSegment))
				{
					retVal = true;
					break;
				}
			}
		}
		catch (Exception e) 
		{
			
		}
		return retVal;
	}
	
	/**
	 * A non-200 status returns an empty stream and an exception returns null, so callers must tell
	 * these two apart.
	 */
	public ByteArrayOutputStream  downloadGIF(String url)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HttpURLConnection urlConnection = null;
		try
		{       
			Logger.l("download: " + url);
			URL aURL = new URL(url);
			urlConnection =  (HttpURLConnection) aURL.openConnection();
			int nStatuts = urlConnection.getResponseCode();
			if(HttpStatus.SC_OK != nStatuts)
			{
				Logger.l(urlConnection.getResponseMessage());
			}
			else
			{
				try 
				{
					String nameFile = Uri.parse(url).getLastPathSegment();
					Logger.l("save file: " + nameFile);   
					InputStream input = urlConnection.getInputStream();

					if(input != null)
					{
						try
						{
							byte[] buffer = new byte[4096];
						
							int n = input.read(buffer);

							// read returns -1 at end of stream, which ends the copy.
							while (n > 0) 
							{
								bos.write(buffer, 0, n);
								n = input.read(buffer);
							}
						}
						finally
						{
							input.close();
						}
					}
				}
				catch (Exception e)
				{
					bos = null;
					Logger.l("GetGIFList::downloadGIF read exception");
					Logger.l(e);
				}
			}
			urlConnection.disconnect();
		}
		catch (Exception e)
		{
			bos = null;
			Logger.l("GetGIFList::downloadGIF exception");
			Logger.l(e);
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return bos;
	}
	
	/**
	 * Saves the body as a private app file named after the last path segment and returns that
	 * name. It returns null on a non-200 status or an error, and an existing file of that name is
	 * overwritten.
	 */
	public String  downloadGIF(String url,Context ctx)
	{
		String retVal = null;
		HttpURLConnection urlConnection = null;
		try
		{       
			Logger.l("download: " + url);
			URL aURL = new URL(url);
			urlConnection =  (HttpURLConnection) aURL.openConnection();
			int nStatuts = urlConnection.getResponseCode();
			if(HttpStatus.SC_OK != nStatuts)
			{
				Logger.l(urlConnection.getResponseMessage());
			}
			else
			{
				try 
				{
					String nameFile = Uri.parse(url).getLastPathSegment();
					Logger.l("save file: " + nameFile);
					InputStream input = urlConnection.getInputStream();

					if(input != null)
					{
						try
						{
							FileOutputStream output = ctx.openFileOutput(nameFile,Context.MODE_PRIVATE);

							if(output != null)
							{
								try
								{
									byte[] buffer = new byte[4096];
									int n = input.read(buffer);

									while (n > 0) 
									{
										output.write(buffer, 0, n);
										n = input.read(buffer);
									}
								}
								finally
								{
									output.close();
								}
							}
						}
						finally
						{
							input.close();
						}
						retVal = nameFile;
					}
				}
				catch (Exception e)
				{
					Logger.l("GetGIFList::downloadGIF read file exception");
					Logger.l(e);
					// A body cut off midway is not kept under the name that marks it downloaded.
					ctx.deleteFile(Uri.parse(url).getLastPathSegment());
				}
			}
			urlConnection.disconnect();
			
		}
		catch (Exception e)
		{
			Logger.l("GetGIFList::downloadGIF read file exception");
			Logger.l(e);
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return retVal;

	}
}
