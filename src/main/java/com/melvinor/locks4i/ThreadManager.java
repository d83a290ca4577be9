/*
 * Fetches paged list responses and downloads thumbnail bitmaps off the main thread.
 * UpdateContentThread asks its Parser for the first request and fetches each page through
 * GetGIFList. It hands every response to parse with one shared list, follows the next-page link
 * read by Post.getNextUrl, and passes the list to ready only after the last page.
 * UpdateBitmapsManager queues one download task per entry of a key-to-URL map on a thread pool.
 * Each task saves the file locally, decodes and rounds it, and stores it in a small LRU cache; the
 * pool then reports the key to the BitmapThreadManager callback, which reads the bitmap back
 * through getBimap.
 */
package com.melvinor.locks4i;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.api.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager
{
	/**
	 * Supplies the first request, turns each page's response into items appended to the list it is
	 * given, and receives the full list. A null from formatRequest makes run return before any
	 * request is made.
	 */
	interface Parser <Y> 
	{
		void ready(ArrayList<Y> comments);
		void parse(String resp,ArrayList<Y> comments);
		String formatRequest();	
	};

	public static class UpdateContentThread <Y> extends Thread
	{
		private boolean mCancelled;
		/**
		 * Accumulates items across all pages; the same list is passed to every parse call and then
		 * to ready.
		 */
		private ArrayList<Y> comments = new ArrayList<Y>();
		Parser<Y> mContainer;
		Context mContext;
		private GetGIFList mGetGIFList;
		public UpdateContentThread(Parser<Y> container,Context ctx) 
		{
			this.mContainer = container;	
			mContext = ctx;
		}

		protected void finish(ArrayList<Y> comments) 
		{
			mContainer.ready(comments);
		}

		/**
		 * Sets the flag and cancels the GetGIFList of the page in flight, which stops its reading
		 * and retry loops. The run loop sees the flag only after the current fetch returns, and
		 * ready is then skipped.
		 */
		public void cancel() 
		{
			Logger.l("comments cancel update thread");
			if (null != mGetGIFList) {
				mGetGIFList.cancel();
			}
			mCancelled = true;
		}

		@Override
		public void run() {
			Logger.l("run get comments thread");

			String req = mContainer.formatRequest();
			Logger.l(req);
			if (req == null)
				return;
			
			for (;;) 
			{
				// A new GetGIFList per page, because one that has already received a 200 sends no
				// further requests.
				mGetGIFList = new GetGIFList();
				// Up to three calls, each making up to three connection attempts inside
				// requestData, so one page can take nine attempts; a non-empty body ends the
				// retries. An interrupt during the 300 ms pause is only printed and the retries go
				// on.
				for (int i = 0; i < 3; ++i) 
				{
					mGetGIFList.call(req);
					if (mGetGIFList.GetResponse() != null && !mGetGIFList.GetResponse().isEmpty())
						break;
					try {
						Logger.l("Try again");
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				String resp = mGetGIFList.GetResponse();
				// An error status or an empty body after all retries abandons the whole fetch, so
				// items parsed from earlier pages are not delivered.
				if (mGetGIFList.IsError() || resp == null || resp.isEmpty())
					break;

				if (mCancelled == true)
					return;

				mContainer.parse(resp, comments);

				// The next request is the next-page link found in this response; an empty or
				// missing link means this was the last page.
				req = Post.getNextUrl(resp);
				Logger.l("followers: get next url=" + req);

				// no next page: deliver what was collected
				if (req == null || req.isEmpty())
				{
					// Nothing is delivered when no page produced items or the last fetch was
					// cancelled.
					if (comments.size() != 0 && !mGetGIFList.isCancelled())
						finish(comments);
					return;
				}
			}

			Logger.l("comments error");
		}
	}
	
	/**
	 * Runs one download task per photo entry on a pool and keeps the results in an LRU cache.
	 * Cancel is final: the pool is shut down and run queues nothing afterwards.
	 */
	public static class UpdateBitmapsManager 
	{
		private boolean mCancelled;
		private HashMap<String,String> mPhotoList;
		private BlockingQueue<Runnable> mDecodeWorkQueue;
		protected Context mContext;
		private BitmapThreadManager mThreadManager;
		private final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
		private int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
		DownloadExecuter mDecodeThreadPool;
		private PhotoCache mPhotoCache;
		int mHeight;
		int mWidth;
		
		private class PhotoCache extends LruCache<String, Bitmap>
    	{
    		public PhotoCache(int maxSize) {
				super(maxSize);
			}
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){  
        		if(evicted){  
        			Logger.l("cache remove item="+key.toString());
        			oldValue.recycle();
        			System.gc();
        		}  
        	}  
    	}
		
		private class DownloadPhotoThread extends Thread
		{
			private GetGIFList mGetGIFList = new GetGIFList();
			private String mURL;
			private String mKey;
			int mWidth;
			int mHeight;
			public DownloadPhotoThread(String URL,String sKey,int width,int height)
			{
				mURL = URL;
				mKey = sKey;
				mWidth = width;
				mHeight = height;
			}
			/**
			 * Downloads only when no app file is named after the URL's last path segment, so URLs
			 * sharing that segment reuse one file. Cancellation is checked after the download and
			 * after rounding, and any exception is only printed; on each of these exits nothing is
			 * cached.
			 */
			@Override
			public void run() 
			{
				try 
				{
					Logger.l(String.format("Download photo user = %s",mKey));
					if (!mGetGIFList.isFileExists(mURL, mContext)) {
						mGetGIFList.downloadGIF(mURL,mContext);
					}
					if (mCancelled)
					{
						return;
					}
					Bitmap pic = CommentsManager.decodeFile(mURL,mWidth,mHeight,mContext);
					if (null == pic) {
						Logger.l("pic = null!");
						return;
					}
					Bitmap bm = Post.getRoundedCornerBitmap(pic);
					// The unrounded original is recycled at once, since only the rounded copy goes
					// into the cache.
					pic.recycle();
					if (mCancelled)
					{
						return;
					}
					mPhotoCache.put(mKey,bm);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			public String getKey()
			{
				return mKey;
			}
		}
		
		private class DownloadExecuter extends ThreadPoolExecutor
		{
			public DownloadExecuter(int corePoolSize, int maximumPoolSize,long keepAliveTime, TimeUnit unit,BlockingQueue<Runnable> workQueue)
			{
				super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
			}

			@Override
			protected void afterExecute(Runnable r, Throwable t)
			{
				if( !mCancelled)
				{
					Logger.l("after execute");
					DownloadPhotoThread dRunnable = (DownloadPhotoThread)r;
					mThreadManager.onBitmapFinished(dRunnable.getKey());
				}
			}

		}
		
		
		public UpdateBitmapsManager(BitmapThreadManager threadManager,Context ctx)
		{
			 mThreadManager = threadManager;
			 
			 mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		     // With an unbounded LinkedBlockingQueue the pool never grows past its core size, so
		     // at most NUMBER_OF_CORES downloads run at once, four on a four-core device. The zero
		     // keep-alive applies only to threads above the core size.
		     mDecodeThreadPool = new DownloadExecuter( NUMBER_OF_CORES,NUMBER_OF_CORES * 2, 0,KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);
		     mContext = ctx;
		     // LruCache counts each entry as one unless sizeOf is overridden, and PhotoCache does
		     // not override it, so the cache holds 30 bitmaps.
		     mPhotoCache = new PhotoCache(30);
		}
		
		/**
		 * Returns null for keys not yet downloaded, already evicted, or whose task failed.
		 */
		public Bitmap getBimap(String sKey)
		{
			return mPhotoCache.get(sKey);
		}
		
		/**
		 * The flag is set first. Running tasks see it at their next check, and afterExecute stops
		 * notifying. Queued tasks never run.
		 */
		public synchronized void cancel()
		{
			mCancelled = true;
			if (mDecodeWorkQueue != null) {
				Logger.l("cancel threads");
				Runnable[] runnableArray = new Runnable[mDecodeWorkQueue.size()];
				mDecodeWorkQueue.toArray(runnableArray);
				int len = runnableArray.length;
				for (int i = 0; i < len; i++) {
					Thread currentThread = (Thread) runnableArray[i];
					if (currentThread != null) {
						currentThread.interrupt();
					}
				}
			}
			// Drops the queued tasks, which have not started, and ends the pool's threads.
			mDecodeThreadPool.shutdownNow();
		}
		
		/**
		 * Map keys become the cache and callback keys, and map values are the image URLs. The
		 * width and height become the decode size for the tasks queued by this call.
		 */
		public void SetPhotoList(HashMap<String,String> photoList,int w,int h)
		{
			mPhotoList = photoList;
			mWidth = w;
			mHeight = h;
			run();
		}
		
		/**
		 * Needs mPhotoList set by SetPhotoList first. Queues tasks on the calling thread and
		 * returns at once; a rejected execute is logged and the remaining entries are still
		 * queued.
		 */
		public void run()
		{
			Logger.l("start runnig thread");
			if(!mCancelled)
			{
				for (Map.Entry<String, String> entry : mPhotoList.entrySet()) 
				{
					try {
						mDecodeThreadPool.execute(new DownloadPhotoThread(entry.getValue(),entry.getKey(),mWidth,mHeight));
					} catch (Exception e) {
						Logger.l(e);
					}
				}
			}
		}
	}
	
	interface BitmapThreadManager
	{
		void onBitmapFinished(String sKey);
	}
	
}
