/*
 * Fetches, shows and posts comments for one post. CommentsAdapter first shows the Post's own
 * comments, then runs a ThreadManager fetch using formatRequest and parse; ready swaps in the
 * results, sorts them and requests profile photos for the visible rows. Data and photo completions
 * reach the list through MyHandler, so the adapter must be built on a thread with a Looper.
 * SendComment posts a new comment on a background thread.
 */
package com.melvinor.locks4i;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.api.Post;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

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

public class CommentsManager {
	
	/**
	 * Plain holder filled by parse or addMyComment; mDate holds Unix seconds as a decimal string.
	 */
	public static class Comment {
		public String mComment;
		public String mDate;
		public String mUserName;
		public String mFullName;
		public String mID;
		public String mPhotoFileName;
		public String mPhotoURL;
	}
	
	/**
	 * Turns a Unix-seconds string into a coarse age using the largest unit that fits. With now at
	 * 1000 and d "760", delta is 240, which gives 0 days and 0 hours and then "4m". A zero or
	 * negative delta stays "now".
	 */
	public static String formatDate(String d) {
		String res = "now";
		
		int devider[] = { 60*60*24, 3600,      60,       1       };
		String formats[] = { "%dd",     "%dh",     "%dm",       "%ds" };		
		Integer sec = Integer.decode(d);
		long now = System.currentTimeMillis() / 1000;
		long delta = now - sec;
		for (int i=0; i < devider.length; i++) {
			long rem = delta / devider[i];
			if (rem > 0) {
				res = String.format(formats[i], rem );
				break;
			}
		}
		return res;
	}
	
	public static Bitmap decodeFile(String filename) {
		return decodeFile(filename, 0, 0);
	}
	
	/**
	 * Decodes an image at a power-of-two sample size that keeps both sides at or above the
	 * requested size; a zero size means the file's own size, so scale stays 1. For a 2000x1000
	 * file and 500x200 requested, scale goes 1, 2, 4 and stops because 2000/4/2 = 250 is under
	 * 500, giving about 500x250. Exceptions are logged and the method returns null.
	 */
	public static Bitmap decodeFile(String filename, int WIDTH, int HIGHT) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, o);
			final int REQUIRED_WIDTH = WIDTH == 0 ? o.outWidth : WIDTH;
			final int REQUIRED_HIGHT = HIGHT == 0 ? o.outHeight : HIGHT;
			Logger.l(String.format("decodeFile filename = %s w=%d h=%d", filename, o.outWidth, o.outHeight));
			int scale = 1;
			while (o.outWidth / scale / 2 >= REQUIRED_WIDTH && 
					o.outHeight / scale / 2 >= REQUIRED_HIGHT) {
				scale *= 2;
			}
			Logger.l(String.format("decodeFile Loaded scale = %d", scale));
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inInputShareable = true;
			o2.inPurgeable = true;
			bitmap = BitmapFactory.decodeFile(filename, o2);
		} catch (Exception e) {
			Logger.l("decode exception:");
			Logger.l(e);
		}
		return bitmap;
	}	
	
	/**
	 * Maps the URL to its local file through Post.GetFileNameFromURL and decodes that file;
	 * failures yield null.
	 */
	public static Bitmap decodeFile(String url, int WIDTH, int HIGHT, Context ctx) {
		Bitmap bitmap = null;
		try {
			String filename = Post.GetFileNameFromURL(url, ctx);
			bitmap = CommentsManager.decodeFile(filename, WIDTH, HIGHT);
		} catch (Exception e) {
			Logger.l(e);
		}
		return bitmap;
	}		

	/**
	 * List adapter for comment rows. It also parses the comments reply, receives bitmap-ready
	 * callbacks, and tracks scrolling so photos load only when the list rests.
	 */
	public static class CommentsAdapter extends ArrayAdapter<Comment> implements AbsListView.OnScrollListener, ThreadManager.Parser<Comment>, ThreadManager.BitmapThreadManager {
		ThreadManager.UpdateContentThread<Comment> mUpdateThread = null;
		ArrayList<Comment> mComments = new ArrayList<Comment>();
		MyHandler mHandler = null;
		Bitmap mDefaultUser = null;
		private Context mContext = null;
		private Post mPost = null;
		/**
		 * Icon size taken from the first inflated row in getView and passed as the photo target
		 * size; it stays 0 until a row is inflated.
		 */
		private int mWidth = 0; 
		private int mHeight = 0; 
		private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		/**
		 * Last visible range from onScroll; -1 until the first callback, so onScrollStateChanged
		 * loads nothing before a range is known.
		 */
		private int mFirst = -1;
		private int mCount = 0;
		
		ThreadManager.UpdateBitmapsManager mPhotoThread;

		class ViewHolder {
			public TextView comment;
			public TextView date;
			public ImageView icon;
			public TextView name;
		}		

		/**
		 * Bound to the looper of the thread that built the adapter; any message just runs
		 * notifyDataSetChanged there.
		 */
		public class MyHandler extends Handler {
			MyHandler() {
				super();
			}
			
			@Override
	        public void handleMessage(Message msg) {
	            Logger.l("handle message updating bitmap");
	            Logger.l("notifyDataSetChanged();");
	            notifyDataSetChanged();
	        }
		};
		
		public CommentsAdapter(Context context, Post post) {
			super(context, R.layout.comment_row);
			mContext = context;
			mPost = post;
			mHandler = new MyHandler();
			mDefaultUser = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultuser);
			mPhotoThread = new ThreadManager.UpdateBitmapsManager(this, getContext());
		}
		
		/**
		 * May run off the UI thread, so it only posts an empty message; the key is ignored, and
		 * every finished bitmap refreshes the whole list.
		 */
		@Override
		public void onBitmapFinished(String key) {
			Logger.l("onBitmapFinished");
            Message msg = mHandler.obtainMessage();
            mHandler.sendMessage(msg);
		}

		@Override
		public void ready(final ArrayList<Comment> comments) {
	        Logger.l("update UI - ");
			mHandler.post(new Runnable() {
				public void run() {
					Logger.l("Finish load comments!");
					mComments.clear();
					mComments.addAll(comments);
					sort();
					updatePhotos(0, 20);
					notifyDataSetChanged();
				}
			});
		}						
		
		/**
		 * Stops both background workers and frees the placeholder bitmap that getView draws.
		 */
		public void release() {
			Logger.l("CommentsAdapter release");
			if (mUpdateThread != null) {
				mUpdateThread.cancel();
				mUpdateThread = null;
			}
			if (mPhotoThread != null) {
				mPhotoThread.cancel();
				mPhotoThread = null;
			}
			if (mDefaultUser != null) {
				mDefaultUser.recycle();
				mDefaultUser = null;
			}
		}
		
		/**
		 * Orders newest first by comparing the time strings as text, which matches numeric order
		 * while all timestamps have the same digit count.
		 */
		public void sort() {
			Collections.sort(this.mComments, new Comparator<Comment>() {
				public int compare(Comment f1, Comment f2) {
					return f2.mDate.compareToIgnoreCase(f1.mDate);
				}
			});		
		}
		
		/**
		 * Shows the comments the Post already carries, but only while the list is empty, so
		 * fetched results are not overwritten.
		 */
		public void LoadStartComments() {
			if (mComments.size() == 0) {
				mComments.addAll(mPost.mComments);
				sort();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Starts a ThreadManager fetch worker with this adapter as its parser; release cancels it.
		 */
		public void LoadComments() {
	        mUpdateThread = new ThreadManager.UpdateContentThread<Comment>(this, mContext);
	        mUpdateThread.start();
		}			
		
		@Override
		public String formatRequest() {
			String request = null;
			SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			if (pref.contains("access_token")) {
				String access_token = pref.getString("access_token", null);
				request = String.format(GetGIFList.API_URL + "/media/%s/comments?access_token=%s", mPost.mID, access_token);
				Logger.l("comments request:");
			}
			return request;
		}
		
		@Override
		public void parse(String reply, ArrayList<Comment> comments) {
			if (reply == null)
				return;
			try {
				Logger.l("comments start parsing reply");
				
				JSONObject json = new JSONObject(reply);
				int code = json.getJSONObject("meta").getInt("code");
				if (code != 200) {
					Logger.l("error occurs = " + reply);
					return;
				} 
				JSONArray posts = json.getJSONArray("data");
				for (int i = 0; i < posts.length(); i++) {
					JSONObject post = posts.getJSONObject(i);
					Comment comment = new Comment();
					comment.mComment = post.getString("text");
					JSONObject from = post.getJSONObject("from"); 
					comment.mUserName = from.getString("username");
					comment.mFullName = from.getString("full_name");
					comment.mPhotoURL = from.getString("profile_picture");
					comment.mDate = post.getString("created_time");
					comment.mID = post.getString("id");
					comments.add(comment);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Queues photos for rows first-1 through first+count, clamped to the list, skipping URLs
		 * already cached. For first 5, count 4 and 20 comments, rows 4 to 9 are checked. The map
		 * is keyed by URL, so a user who appears several times is fetched only once.
		 */
		public void updatePhotos(final int first, final int count) {
			final HashMap<String, String> map = new HashMap<String,String>();
			String key;
			for (int i = Math.max(0, first - 1); i < Math.min(first + count + 1, mComments.size()); i++) {
				key = mComments.get(i).mPhotoURL;
				if (mPhotoThread == null || mPhotoThread.getBimap(key) == null) {
					map.put(key, mComments.get(i).mPhotoURL);
				}
			}
			
			if (map.size() != 0) { 
				if (mPhotoThread == null) {
					mPhotoThread = new ThreadManager.UpdateBitmapsManager(this, mContext);
				}
				mPhotoThread.SetPhotoList(map, mWidth, mHeight);
			}
		}		
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && 
				mFirst != -1 &&
				mCount > 0) {
				updatePhotos(mFirst, mCount);
			}
		}

		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			Logger.l(String.format("OnScroll firstVisibleItem = %d visibleItemCount = %d totalItemCount %d", firstVisibleItem, visibleItemCount, totalItemCount));
			mFirst = firstVisibleItem;
			mCount = visibleItemCount;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Logger.l(String.format("getView pos=%d", position));
			View rowView = convertView;
			// reuse views
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.comment_row, null);

				// configure view holder
				Logger.l("Comments configure view holder");
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
				viewHolder.name = (TextView) rowView.findViewById(R.id.name);
				viewHolder.comment = (TextView) rowView.findViewById(R.id.comment);
				viewHolder.date = (TextView) rowView.findViewById(R.id.date);
				mWidth = viewHolder.icon.getLayoutParams().width;
				mHeight = viewHolder.icon.getLayoutParams().height;

				rowView.setTag(viewHolder);
			}

			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.name.setText(mComments.get(position).mFullName.isEmpty() ? mComments.get(position).mUserName : mComments.get(position).mFullName);
			holder.comment.setText(mComments.get(position).mComment);
			holder.date.setText(formatDate(mComments.get(position).mDate));
			
			Bitmap bm = mPhotoThread.getBimap(mComments.get(position).mPhotoURL);
			if (bm != null) {
				holder.icon.setImageBitmap(bm);
			} else {
				holder.icon.setImageBitmap(mDefaultUser);
			}
			
			return rowView;
		}

		@Override
		public int getCount() {
			return mComments == null ? 0 : mComments.size();
		}

		/**
		 * Puts the user's just-sent comment at the top, built from the stored profile prefs with
		 * the current time in seconds. updatePhotos(0, 1) then checks rows 0 and 1.
		 */
		public void addMyComment(String comment) {
			Comment current_user = new Comment();
			current_user.mFullName = Pref.getPrefString("user_fullname");
			current_user.mUserName = Pref.getPrefString("user");
			current_user.mPhotoURL = Pref.getPrefString("user_profile");
			current_user.mComment = comment;
			current_user.mID = Pref.getPrefString("user_profile");
			current_user.mDate = Integer.toString((int)(System.currentTimeMillis() / 1000L));
			mComments.add(0, current_user);
			notifyDataSetChanged();
			updatePhotos(0, 1);
		}
	}
	
	/**
	 * Posts a comment for one post ID, starting a new thread on each send call.
	 */
	public static class SendComment {
		String mPostID = null;
		Context mContext = null; 
		public SendComment(String PostID, Context context) {
			mPostID = PostID;
			mContext = context;
		}
		
		/**
		 * Sends access_token and TEXT as a form-encoded POST; if no token is stored, nothing is
		 * sent. Non-200 replies and I/O errors are only logged, so the caller gets no result.
		 */
		public void send(String comment) {
			final String text = comment;
			new Thread(new Runnable() {
				public void run() {
			        HttpClient httpclient = new DefaultHttpClient();
					SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
					if (pref.contains("access_token")) {
						String access_token = pref.getString("access_token", null);
						String request = String.format(GetGIFList.API_URL + "/media/%s/comments", mPostID);
						Logger.l("Send comment Performing http request = " + request);
						HttpPost httppost = new HttpPost(request);
						try {

							// Add your data
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("access_token", access_token));
							nameValuePairs.add(new BasicNameValuePair("TEXT", text));
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));					    					    
					    

							// Execute HTTP Post Request
							HttpResponse response = httpclient.execute(httppost);
							Logger.l("after responce");
							if (response.getStatusLine().getStatusCode() != 200) { 
								Logger.l("failed response=" + response.getStatusLine().getReasonPhrase());
							} else {
								Logger.l("response=" + response.getStatusLine().getReasonPhrase());
							}
							// Consuming the entity releases the connection back to the client.
							response.getEntity().consumeContent();
						} catch (ClientProtocolException e) {
							Logger.l(e);
						} catch (IOException e) {
							Logger.l(e);
						}						
					}			        
				}
			}).start();
		}
	}
}
