/*
 * Background service that takes intents carrying an action code and handles them one at a time on
 * its own handler thread. Depending on the code, it schedules the hourly update alarm, starts a
 * feed download, posts a rate-us notification or cancels the running download. A download runs on
 * UpdateContentThread, which resolves a stored referrer, fetches one feed page with up to three
 * tries, and queues download and blur tasks on a DownloadExecuter pool. The pool counts finished
 * tasks. When the last one ends with every task successful and no cancel, send() stores the page
 * through DataManager and broadcasts which kind of page arrived. mUpdateThread and mCurrentAction
 * are written only from handleMessage and updateContent, and each update thread copies the action
 * when it is built.
 */
package com.melvinor.locks4i;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.api.Post;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeepAliveService extends Service{
	/**
	 * Extra key under which callers put one of the ACTION_ codes; because handleMessage reads it
	 * with getInt, an intent whose extras lack this key is handled as ACTION_KEEP (0).
	 */
	public static final String ACTION = "action";
	public static final String DATA = "data";
	/**
	 * Action codes matched by the switch in handleMessage and, for the three update codes, in
	 * run() and send(); they must stay distinct.
	 */
	public static final int ACTION_KEEP = 0;
	public static final int ACTION_UPDATE_CONTENT = 1;
	public static final int ACTION_UPDATE_NEXT_CONTENT = 2;
	public static final int ACTION_UPDATE_PREV_CONTENT = 3;
	public static final int ACTION_SEND_NOTIFICATION = 4;
	public static final int ACTION_CANCEL = 5;
	/**
	 * Notification id; posting again with the same id replaces an earlier rate-us notification
	 * instead of adding another.
	 */
	public static final int NOTIFICATION_RATE_US = 0;
	
	/**
	 * Set once in onCreate, then read by onStart and onDestroy.
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	/**
	 * The download currently owned by the service; it is replaced on each update and cleared on
	 * cancel.
	 */
	private UpdateContentThread mUpdateThread;
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms; startUpdateAlarm adds this to the stored last_update time.
	 */
	private final static long UPDATE_CONTENT_INTERVAL = 1000 * 60 * 60 ;//check for new content every hour
	/**
	 * Written on the handler thread. Each update thread keeps the action it was started for, so a
	 * new action that arrives before its downloads finish does not change which branch send() takes.
	 */
	private int mCurrentAction;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//-- handle service messages on a separate thread--
		HandlerThread thread = new HandlerThread("KeepAliveServiceHandler");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the handler thread; messages still queued are not handled.
		mServiceLooper.quit();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Logger.l("PopsService onStart " + intent + ", " + startId);
		// A null intent has no extras to forward, so nothing is queued for it.
		if (intent != null) {
			Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent.getExtras();
            mServiceHandler.sendMessage(msg);
		}
	}
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Intents sent without extras give a null Bundle and are ignored.
            Bundle arguments = (Bundle) msg.obj;  // retrieve intent
            if (arguments != null) {
	            int action = arguments.getInt(ACTION);
	            Logger.l("KeepAliveService handle action: " + action);
	            switch(action)
	            {
	            case ACTION_KEEP:
	            	// mCurrentAction is set before updateContent builds the thread, because the
	            	// new UpdateContentThread copies it in its field initializer.
	            	mCurrentAction = ACTION_KEEP;
	            	Logger.l("keep service alive");
	            	onInit();
	            	break;
	            case ACTION_UPDATE_CONTENT:
	            	mCurrentAction = ACTION_UPDATE_CONTENT;
	            	Logger.l("update content");
	            	updateContent();
	            	break;
	            case ACTION_UPDATE_NEXT_CONTENT:
	            	Logger.l("update next content");
	            	mCurrentAction = ACTION_UPDATE_NEXT_CONTENT;
	            	updateContent();
	            	break;
	            case ACTION_UPDATE_PREV_CONTENT:
	            	Logger.l("update prev content");
	            	mCurrentAction = ACTION_UPDATE_PREV_CONTENT;
	            	updateContent();
	            	break;
	            case ACTION_SEND_NOTIFICATION:
	            	Logger.l("send notification");
	            	sendNotification();
	            	break;
	            // With no running download this does nothing, and mCurrentAction keeps its
	            // previous value.
	            case ACTION_CANCEL:
	            	Logger.l("ACTION_CANCEL");
	            	if (mUpdateThread != null) {
	            		mUpdateThread.cancel();
	            		mUpdateThread = null;
	            		mCurrentAction = ACTION_CANCEL;
	            	}
	            	break;
	            default:
	            	Logger.l("invalide service message");
	            	break;
	            }
            }
        }
    }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Schedules the next update from the stored last_update time without downloading now.
	 */
	private void onInit() {
		startUpdateAlarm();
	}
	
	private void updateContent() {
		//check if "pin gif" is active
		//if it is then skip automatic update.
		//It will be keep active for a day (24 hours). 
		SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// Defaults to 0 when nothing is pinned, so the difference below is huge and the update
		// goes ahead.
		final long pinGifTime = pref.getLong("pin_gif_time", 0);
		final long currentTime = System.currentTimeMillis();
		// 86400000 ms is 24 hours. Example: pinned 2 hours ago gives 7,200,000 < 86,400,000, so
		// the update is skipped, and this branch schedules no new alarm.
		if ((currentTime - pinGifTime) < 86400000L) {
			Logger.l("image is pinned - skip update");
		} else {
			// Cancelling the old run stops its pool from calling send() and makes its queued tasks
			// skip their downloads.
			if (mUpdateThread != null) {
				mUpdateThread.cancel();
				mUpdateThread = null;
			}
			//-- create thread to check
			mUpdateThread = new UpdateContentThread();
			mUpdateThread.start();
			//save time, it will check for updates later
			pref.edit().putLong("last_update", System.currentTimeMillis()).commit();
			startUpdateAlarm();
		}
	}
	private void sendNotification() {
		Logger.l("notifyRateUs");
		// show notification to the user asking to rate your app
		Notification notification = new Notification(R.drawable.ic_launcher, getString(R.string.rate_us_notification_title), System.currentTimeMillis());
		// The notification is removed when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(this, RateusActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras.
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
		notification.setLatestEventInfo(this, getString(R.string.rate_us_notification_title), 
				getString(R.string.rate_us_notification_text), intent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_RATE_US, notification);		
	
	}
	/**
	 * One download run. It is started once by updateContent, and cancel() may be called on it from
	 * the handler thread while it runs.
	 */
	private class UpdateContentThread extends Thread {
		/**
		 * Null until run() has a non-empty page; cancel() checks for that.
		 */
		DownloadExecuter mDecodeThreadPool;
		private GetGIFList mGetGIFList;
		/**
		 * Set by cancel(); run() checks it between steps, and each download task checks it before
		 * starting.
		 */
		private boolean mCancelled;
		/**
		 * Copied from mCurrentAction when the thread is built. cancel() overwrites it with
		 * ACTION_CANCEL, and send() reads it on a pool thread, hence volatile.
		 */
		private volatile int mAction = mCurrentAction;
		//-- blur manager used to create blur effect on images
		Blur blur = new Blur();

		//decode thread pool
		private final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
		private final int KEEP_ALIVE_TIME = 1;
		private final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
		/**
		 * Holds tasks waiting for a free pool thread; cancel() walks it.
		 */
		private BlockingQueue<Runnable> mDecodeWorkQueue;
		
		//-- default cunstructor
		public UpdateContentThread() {
		}

		//stop all threads, download was stopped externally
		public synchronized void cancel() {
			if (mGetGIFList != null)
				mGetGIFList.cancel();
			mCancelled = true;
			mAction = ACTION_CANCEL;
			if (mDecodeThreadPool != null)
				mDecodeThreadPool.cancel();

			if( mDecodeWorkQueue != null) {
				Logger.l("Service cancel threads");
				Runnable[] runnableArray = new Runnable[mDecodeWorkQueue.size()];
				mDecodeWorkQueue.toArray(runnableArray);
				int len = runnableArray.length;
				for (int i=0; i<len; i++) {
					// Every task put in the pool is a DownloadFileThread or its blur subclass,
					// both Thread subclasses, so this cast holds.
					Thread thread = (Thread)runnableArray[i];
					if (thread != null) {
						thread.interrupt();
					}
				}
			}
		}
		/**
		 * Runs only while a referrer name is stored without a referrer_id, so it stops being
		 * called once one lookup succeeds. It searches users by that name and saves the exact
		 * match's id, profile picture and full name. It also stores the id as one_user, which
		 * switches formatRequest to that user's media, and then follows the user.
		 */
		void checkReferrer() {
			final SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			if (pref.contains("referrer") && pref.contains("referrer_id") == false) {
				String access_token = pref.getString("access_token", null);
				String ref = pref.getString("referrer", null);
				String url = String.format(GetGIFList.API_URL + "/users/search?q=%s&access_token=%s", ref, access_token);
				Logger.l("Performing http request = users/search?q=" + ref);
				GetGIFList req = new GetGIFList();
				String res = req.requestData(url);
				if (req.IsError() == false) {
					JSONObject json;
					try {
						json = new JSONObject(res);
						JSONObject jsonMeta = json.getJSONObject("meta");
						int code = jsonMeta.getInt("code");
						// Success is read from the JSON meta code, not from the HTTP status.
						if (code == 200) {
							JSONArray posts =  json.getJSONArray("data");
							for (int i = 0; i < posts.length(); i++) {
				                JSONObject jsonData = posts.getJSONObject(i);
				                String user = jsonData.getString("username");
				                // The search can return other users, so only an exact,
				                // case-sensitive username match is used.
				                if (user.compareTo(ref)  == 0) {
				                	String id = jsonData.getString("id");
				                	//-- save in shared preferences 
				                	String photo_url = jsonData.getString("profile_picture");
				                	String fullname = jsonData.getString("full_name");
				                	SharedPreferences.Editor editor = pref.edit();
				                	editor.putString("referrer_id", id);
				                	editor.putString("one_user", id);
				                	editor.putString("referrer_profile",photo_url);
				                	editor.putString("referrer_fullname",fullname);
				                	Logger.l("referrer full name =" + fullname);
				                	editor.commit();
				                	followReferrer(id);
				                	break;
				                }
							}
						} else {
		                	Logger.l("error occurs = " + res);
		                }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
		/**
		 * Sends a form-encoded POST with the token and action=follow to the user's relationship
		 * endpoint. A status other than 200 is only logged; there is no retry.
		 */
		void followReferrer(String referrer) {
			//-- send a follow request for the referrer
			Logger.l("Follow referrer = " + referrer);
			HttpClient httpclient = new DefaultHttpClient();
			final SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			if (pref.contains("access_token")) {
				String access_token = pref.getString("access_token", null);
				String request = String.format(GetGIFList.API_URL + "/users/%s/relationship", referrer);
				Logger.l("Send comment Performing http request = " + request);
				HttpPost httppost = new HttpPost(request);
				
		        try {
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		            nameValuePairs.add(new BasicNameValuePair("access_token", access_token));
		            nameValuePairs.add(new BasicNameValuePair("action", "follow"));
		            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            // Execute HTTP post request
		            final HttpResponse response = httpclient.execute(httppost);
		            Logger.l("after responce");
		            if (response.getStatusLine().getStatusCode() != 200) {
		            	Logger.l("failed response=" + response.getStatusLine().getReasonPhrase());
		            } else {
		            	Logger.l("response=" + response.getStatusLine().getReasonPhrase());
		            }
		            // Consumes the body so the client can release the connection.
		            response.getEntity().consumeContent();
		        } catch (ClientProtocolException e) {
		        	Logger.l(e);
		        } catch (IOException e) {
		        	Logger.l(e);
		        }		        
			}
		}
		/**
		 * Builds the default page URL. With one_user set it asks for that user's recent media,
		 * otherwise the user's own feed; the token goes last, e.g. API_URL +
		 * "/users/<id>/media/recent?access_token=<token>".
		 */
		String formatRequest(SharedPreferences pref) {
			String access_token = pref.getString("access_token", null);
			String request = new String();
			if (pref.contains("one_user")) {
				request = String.format(GetGIFList.API_URL + "/users/%s/media/recent?", pref.getString("one_user", null));
			} else {
				request = GetGIFList.API_URL + "/users/self/feed?";
			}
       		request += "access_token=" + access_token;
       		return request;
       		
		}
		@Override
		public void run() {
			Logger.l("run update thread");
			//-- create user request url from access token
			final SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			if (pref.contains("access_token")) {
				checkReferrer();
				int newGIFCount = 0;
				DataManager dm = new DataManager();
				String request = formatRequest(pref);
				// A next-page action uses the saved next URL and falls back to the default request
				// when none is saved. A previous-page action uses the saved previous URL as it is.
				switch(mAction) {
				case ACTION_UPDATE_NEXT_CONTENT:
					String next = dm.getNextUrl(getApplicationContext());
					if (next != null) {
						request = next;
					}
					break;
				case ACTION_UPDATE_PREV_CONTENT:
					String prev = dm.getPrevUrl(getApplicationContext());
					request = prev;
					break;
				}
				
				mGetGIFList = new GetGIFList();
				// Up to three calls, with a 300 ms sleep after each empty answer. Example: empty,
				// empty, content means three calls and 600 ms of sleep; three empty answers mean
				// three calls and 900 ms.
				int retryCount = 3;
				for (int i = 0; i < retryCount; i++) {
					mGetGIFList.call(request);
					String content = mGetGIFList.GetResponse();
					if (content != null && content.isEmpty() == false)
						break;
					try {
						Logger.l("Try again");
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Any error left after the tries removes the token. The next run then exits at
				// once until a new token is saved, and receivers get an error_login broadcast.
				if (mGetGIFList.IsError()) {
					Logger.l("access token is not valid - remove it");
					SharedPreferences.Editor editor = pref.edit();
					editor.remove("access_token");
					editor.commit();
					Intent i  = new Intent(Intent.ACTION_MAIN).putExtra("error_login", "wrong access token!");
					sendBroadcast(i);
					
					return;
				}
				if(!mCancelled)	{

					// Receivers hear from the service before parsing begins.
					sendHeartbeat();
					ArrayList<Post> gifURLs = Post.fromJSON(mGetGIFList.GetResponse(), getApplicationContext(), false);
					// With no posts the pool is never created, so send() does not run and the
					// stored feed is left as it was.
					if( gifURLs== null || gifURLs.isEmpty()) {
						return;
					}
					
					//-- create download image request queue
					ArrayList<Runnable> tasks =  new ArrayList<Runnable>();
					if (!mCancelled) {
						//-- execute queue
						if(!gifURLs.isEmpty()) {
							// Instantiates the queue of Runnables as a LinkedBlockingQueue
							mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		
							// Creates a thread pool manager
							mDecodeThreadPool = new DownloadExecuter(
									NUMBER_OF_CORES,       // Initial pool size
									NUMBER_OF_CORES*2,       // Max pool size
									0,
									KEEP_ALIVE_TIME_UNIT,
									mDecodeWorkQueue);
							mDecodeThreadPool.setResponse(mGetGIFList.GetResponse());
							mDecodeThreadPool.SetRequest(request);
							Logger.l("download gifs(" + gifURLs.size() + ")");
							for (int i = 0;!mCancelled && i < gifURLs.size(); ++i) {
								try {
									//download file to local file system and create blur effect for it
									Post post = gifURLs.get(i);
									
									String url = post.mImageURL;
									Logger.l("url=" + url);
									// A post already on disk adds no tasks and does not count as
									// new. Each new post adds a blur task for the image URL and a
									// plain download for the photo URL. Example: 10 posts with 3
									// on disk give 14 tasks and new_gif_count 7.
									if (mGetGIFList.isFileExists(url, getApplicationContext()) == false) {
										tasks.add(new DownloadFileBlurThread(url));
										tasks.add(new DownloadFileThread(post.mPhotoURL));
										newGIFCount++;
									} else {
										Logger.l("already exists");
									}
								} catch(Exception e) {
									Logger.l(e);
								}
							}
						}
						if (!mCancelled) {
							//-- save gif count
							Logger.l("newGIFCount=" + newGIFCount);
							SharedPreferences.Editor editor = pref.edit();
							pref.getInt("gif_count", 0);
							Logger.l("mark new gif count=" + newGIFCount);
							editor.putInt("new_gif_count", newGIFCount);
							editor.commit();
							// The count is set before any task is submitted so afterExecute finds
							// it ready. With zero tasks, send() runs right here.
							mDecodeThreadPool.SetTaskNumber(tasks.size());
							for (int i = 0; i < tasks.size(); i++) {
								mDecodeThreadPool.execute(tasks.get(i));
							}
							// The queued tasks still run; the pool's threads end after the last.
							mDecodeThreadPool.shutdown();
						}
					}
				}
			}
		}
        /**
         * Pool that counts down its submitted tasks and calls send() once, after the last one,
         * only if all of them succeeded and the pool was not cancelled.
         */
        private class DownloadExecuter extends ThreadPoolExecutor {
    		private AtomicInteger mTaskNumber;
    		private String mResponse;
    		private String mRequest;
    		/**
    		 * mOK turns false at the first failed task and stays false.
    		 */
    		private boolean mCanceled = false;
    		private boolean mOK = true;
            public DownloadExecuter(
            		int corePoolSize, int maximumPoolSize, long keepAliveTime,
            		TimeUnit unit, BlockingQueue<Runnable> workQueue)
            {
                super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
            }
            public void SetRequest(String request)
            {
            	mRequest = request;
            }
            public void cancel() {
            	mCanceled = true;
            }
            /**
             * Stores the fetched page according to the update thread's action. Fresh
             * content replaces the list, a next page goes to the tail, and a previous page goes to
             * the head. Receivers are then notified.
             */
            protected void send() {
            	String extra = new String();
            	SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            	pref.edit();
            	
            	DataManager dm = new DataManager();
            	switch (mAction) {
            	case ACTION_CANCEL:
            		Logger.l("cancel sending");
            		break;
            	case ACTION_KEEP:
            	case ACTION_UPDATE_CONTENT:
            		extra = "new_data";
            		//-- remove urls
            		dm.clear();
            		//-- save next url
            		dm.saveNextUrl(mRequest);
            		dm.addFeedTail(mResponse, getApplicationContext());

            		break;
            	case ACTION_UPDATE_NEXT_CONTENT:
            		extra = "next_data";
            		//-- save next url
            		dm.saveNextUrl(mRequest);
            		dm.addFeedTail(mResponse, getApplicationContext());
            		break;
            	case ACTION_UPDATE_PREV_CONTENT:
            		extra = "prev_data";
            		dm.addFeedHead(mResponse, getApplicationContext());
            		// After the earlier page is put at the head, the saved previous URL is
            		// removed.
            		dm.removePrevUrL();
            		break;
            	}
            	Intent i  = new Intent(Intent.ACTION_MAIN).putExtra(extra, "I will be sent!");
				Logger.l("send broadcast = " + extra);
				System.gc();
				sendBroadcast(i);
            }
            /**
             * Runs on the pool thread after each task. It is synchronized so the failure flag and
             * countdown from parallel workers combine in order. Example: four tasks with the
             * second failing gives mOK false, so when the count reaches 0 a heartbeat goes out
             * instead of send().
             */
            protected synchronized void afterExecute(Runnable r, Throwable t) {
              super.afterExecute(r, t);
              DownloadFileThread thread = (DownloadFileThread)r;
              mOK = mOK && thread.isOK();
              int res = mTaskNumber.decrementAndGet();
              if (res == 0 && mCanceled== false && mOK) {
            	  send();
              } else {
              	// Every finished task that is not a successful last one sends a heartbeat, which
              	// serves as a progress signal.
              	sendHeartbeat();
              }
            }
            public void SetTaskNumber(int TaskNumber) {
            	if (TaskNumber == 0)
            		send();
            	mTaskNumber = new AtomicInteger(TaskNumber);
            }
            public void setResponse(String response) {
            	mResponse = response;
            }
            
         }
		/**
		 * Used as a Runnable by the pool, not started as a thread. mOK is true only when
		 * downloadGIF returns a non-null name, and a cancelled run leaves it false.
		 */
		private class DownloadFileThread extends Thread {
			protected String mURL;
			protected boolean mOK = false;
			public DownloadFileThread(String URL) {
				mURL = URL;
			}
			@Override
			public void run() {
				try {
					if( !mCancelled) {
						mOK = mGetGIFList.downloadGIF(mURL, getApplicationContext()) != null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public boolean isOK() {
				return mOK;
			}
		}		
		/**
		 * Same download, followed by a blurred copy. The interrupt flag is checked between steps;
		 * Thread.interrupted() also clears it. Success requires a non-empty blur file name.
		 */
		private class DownloadFileBlurThread extends DownloadFileThread {
			public DownloadFileBlurThread(String URL) {
				super(URL);
			}
			@Override
			public void run() {
				try {
					//-- download file and create blur in parall
					if( !mCancelled && !Thread.interrupted()) {	
						String filename = mGetGIFList.downloadGIF(mURL, getApplicationContext());
						if (!Thread.interrupted()) {
							if( filename != null) {
								//-- create blur effect for file with filename
								if (!Thread.interrupted()) {
									if (!mCancelled) {
										//-- make blur effect for it
										String blurFileName = makeBlur(Post.GetFileNameFromURL(mURL, getApplicationContext()));
										mOK = blurFileName.isEmpty() == false;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		/**
		 * Decodes the file, blurs it, and writes the result next to it as a JPEG. Any exception is
		 * logged, and the return value is then empty.
		 */
		private String makeBlur(String inputFileName) {
			String outFileName = new String();
			try {
                Logger.l("makeBlur " + inputFileName);
                //-- blur bitmap and save it
                Bitmap bm = CommentsManager.decodeFile(inputFileName);
                Logger.l("start fast blur");
                Bitmap blurBitmap = blur.BlurImage(getApplicationContext(), bm, 25.f);
                Logger.l("end fast blur");
                // The source bitmap is released once the blurred copy exists, before the file is
                // written.
                bm.recycle();
				int pos = inputFileName.lastIndexOf('.');
				outFileName = inputFileName.substring(0, pos) + "_blur." + inputFileName.substring(pos + 1);        	
				Logger.l("blur file name is = " + outFileName);
				FileOutputStream out = new FileOutputStream(outFileName);
				try {
					blurBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} finally {
					out.close();
				}
				blurBitmap.recycle();
				System.gc();
                Logger.l("end  makeBlur");
			} catch (Exception e) {
				Logger.l(e);
				outFileName = new String();
			}
			return outFileName;
		}
		/**
		 * Same steps as the file version, but the image is decoded from the given bytes; the name
		 * is used only to build the output path.
		 */
		private String makeBlur(byte[] arr, String inputFileName) {
			String outFileName = new String();
			try {
                Logger.l("makeBlur " +inputFileName);
                //-- blur bitmap and save it
                Bitmap bm = BitmapFactory.decodeByteArray(arr, 0, arr.length);
                Logger.l("start fast blur");
                Bitmap blurBitmap = blur.BlurImage(getApplicationContext(), bm, 25.f);
                Logger.l("end fast blur");
                bm.recycle();
				int pos = inputFileName.lastIndexOf('.');
				outFileName = inputFileName.substring(0, pos) + "_blur." + inputFileName.substring(pos + 1);        	
				Logger.l("blur file name is = " + outFileName);
				    
				FileOutputStream out = new FileOutputStream(outFileName);
				try {
					blurBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} finally {
					out.close();
				}
				blurBitmap.recycle();
                Logger.l("end  makeBlur");
			} catch (Exception e) {
				Logger.l(e);
				outFileName = new String();
			}
			return outFileName;
		}	
	}
	
	/**
	 * Request code 1 with FLAG_UPDATE_CURRENT means each call replaces the previous alarm rather
	 * than adding one. With no last_update stored, the time is 0 + 3,600,000 ms, which is already
	 * past, so the alarm fires right away.
	 */
	private void startUpdateAlarm() {
		//set timer to fire UPDATE_CONTENT_INTERVAL after the last update
		SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		long last_update_time = settings.getLong("last_update", 0);
		try {
			Intent intent = new Intent(this, KeepAliveService.class);
			intent.putExtra(ACTION, ACTION_UPDATE_CONTENT);
			PendingIntent sender = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager  am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, last_update_time + UPDATE_CONTENT_INTERVAL, sender);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Broadcasts a "heartbeat" extra so receivers can tell the service is still working.
	 */
	public void sendHeartbeat() {
		Intent i  = new Intent(Intent.ACTION_MAIN).putExtra("heartbeat", "I will be sent!");
		Logger.l("send heartbeat");
		sendBroadcast(i);
	}	
}
