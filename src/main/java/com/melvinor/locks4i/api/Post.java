/*
 * Turns feed JSON from the photo service into Post objects and offers static helpers around them:
 * reading the next-page link, flipping a post's like state inside raw feed text, mapping media
 * URLs to app-private file paths, checking for an active network and masking a bitmap to an oval.
 * fromJSON reads each entry of the "data" array into a Post and, when asked, also derives local
 * file paths through GetFileNameFromURL. ChangeLike edits the same JSON shape that fromJSON reads,
 * so a caller can patch cached feed text and parse it again. Each parsing method catches its own
 * exceptions and logs them through Logger.
 */
package com.melvinor.locks4i.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.melvinor.locks4i.CommentsManager;
import com.melvinor.locks4i.Logger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post {
	public String mCaption, mCaptionDate;
	public String mUserID;
	public String mPhotoURL;
	public String mLocation;
	public String mImageURL;
	/**
	 * Set only for entries whose type is video; it stays null for images.
	 */
	public String mVideoURL;
	public String mPostURL;
	/**
	 * Local path for the poster's profile picture; like mFileName and mBlurFileName, it is filled
	 * only when fromJSON runs with savePrefs true and stays null otherwise.
	 */
	public String mPhotoFileName;
	public String mBlurFileName;
	public int mLikes;
	public int mCommentCount;
	/**
	 * Built from the comments embedded in the entry, while mCommentCount comes from the separate
	 * count field, so the list size and the count are read independently.
	 */
	public ArrayList<CommentsManager.Comment> mComments;
	public boolean mUserLikes, mIsVideo;
	public String mFullName;
	public String mID;
	public String mFileName;

	/**
	 * Returns pagination.next_url, or an empty string when the text is not valid JSON or lacks
	 * that key, so callers can test for empty to stop paging.
	 */
	public static String getNextUrl(String results) {
        String ret = new String();
        try{
            JSONObject jobj = (new JSONObject(results)).getJSONObject("pagination");
            ret = jobj.getString("next_url");
        }catch(Exception e){
        	Logger.l("next url is empty");
            Logger.l(e);
        }
        return ret;
	}
	
    /**
     * Finds the entry in data whose id equals mediaID, sets user_has_liked to like and moves
     * likes.count by one: a count of 41 with like true becomes 42, with like false 40. The count
     * moves even if the flag already held that value. Returns the re-serialised feed, or null when
     * no id matches or parsing fails.
     */
    public static String ChangeLike(String feed, String mediaID, boolean like) {
    	String ret = null;
    	try{
    		boolean found = false;
            JSONObject jobj = new JSONObject(feed);
            JSONArray jdata = jobj.getJSONArray("data");
            for(int i = 0; i < jdata.length(); ++i){
                JSONObject jlinepost = jdata.getJSONObject(i);
                String id = jlinepost.getString("id");
                if(mediaID.equals(id)){
                	jlinepost.put("user_has_liked", like);
                    JSONObject jlikes = jlinepost.getJSONObject("likes");
                    int likeCnt = jlikes.getInt("count");
                    if(like)
                    	likeCnt++;
                    else
                    	likeCnt--;
                    jlikes.put("count", likeCnt);
                    found = true;
                    break;
                }
            }
            
            if(found)
            	ret = jobj.toString();
    	}catch(Exception e){
    		Logger.l("Change feed exception");
    		Logger.l(e);
    	}
    	return ret;
    }

    /**
     * Parses one feed page into posts. A meta.code other than 200 gives an empty list. A missing
     * required key inside an entry throws into the outer catch, which ends the loop and returns
     * only the posts completed before that entry.
     */
    public static ArrayList<Post> fromJSON(String results, Context ctx, boolean savePrefs)
    {
        ArrayList<Post> posts = new ArrayList<Post>();
        try{
            JSONObject reader = (new JSONObject(results));
            JSONObject meta = reader.getJSONObject("meta");
            int code = meta.getInt("code");
            if(code != 200)
            {
                Logger.l("error occurs = " + results);
                return posts;
            }
            JSONArray doc = reader.getJSONArray("data");
            for(int i = 0; i < doc.length(); ++i)
            {
                JSONObject jdata = doc.getJSONObject(i);         
                String type = jdata.getString("type");
                JSONObject juser = jdata.getJSONObject("user");
                String imgURL = juser.getString("profile_picture");
                String fullName = juser.getString("username");
                String userID = juser.getString("id");
                JSONObject likes = jdata.getJSONObject("likes");
                int likeCnt = likes.getInt("count");
                Boolean userLikes = jdata.getBoolean("user_has_liked");
                Post post = new Post();
                JSONObject jimages = jdata.getJSONObject("images");
                JSONObject jstandardRes = jimages.getJSONObject("standard_resolution");
                post.mImageURL = jstandardRes.getString("url");
                // Types other than image and video leave mIsVideo false and mVideoURL null, but
                // the post is still added.
                if(type.equalsIgnoreCase("image")) 
                {
                    post.mIsVideo = false;
                }
                else if(type.equalsIgnoreCase("video")) 
                {
                    post.mIsVideo = true;
                    JSONObject jvideos = jdata.getJSONObject("videos");
                    JSONObject js = jvideos.getJSONObject("standard_resolution");
                    post.mVideoURL = js.getString("url");
                }
                post.mPostURL = jdata.getString("link");
                post.mPhotoURL = imgURL;
                post.mFullName = fullName;
                post.mLikes = likeCnt;
                post.mUserLikes = userLikes;
                post.mID = jdata.getString("id");
                post.mUserID = userID;
                // Location is optional: a missing or JSON-null location makes getJSONObject throw
                // here, the exception is swallowed and mLocation stays null without aborting the
                // page.
                try
                {
                    JSONObject jlocation = jdata.getJSONObject("location");
                    if(jlocation != null && jlocation.has("name"))
                    	post.mLocation = jlocation.getString("name");
                }
                catch(Exception e)
                {
                }
                if(savePrefs) {
                	post.mFileName  = GetFileNameFromURL(post.mImageURL, ctx);
                	post.mPhotoFileName  = GetFileNameFromURL(post.mPhotoURL, ctx);
                    // Inserts _blur before the last dot, so a path ending in pic.jpg gives one
                    // ending in pic_blur.jpg in the same folder.
                    int dot = post.mFileName.lastIndexOf('.');
                    post.mBlurFileName = post.mFileName.substring(0, dot) + "_blur." + post.mFileName.substring(dot+1);
                }
                // comments
                JSONObject jcomments = jdata.getJSONObject("comments");
                post.mCommentCount = jcomments.getInt("count");
                JSONArray jcomlist = jcomments.getJSONArray("data");
                post.mComments = new ArrayList<CommentsManager.Comment>();
                for(int j = 0; j < jcomlist.length(); ++j) {
                	JSONObject jcom = jcomlist.getJSONObject(j);
                    CommentsManager.Comment comment = new CommentsManager.Comment();
                    comment.mComment = jcom.getString("text");
                    JSONObject jcomFrom = jcom.getJSONObject("from");
                    comment.mUserName = jcomFrom.getString("username");
                    comment.mFullName = jcomFrom.getString("full_name");
                    comment.mPhotoURL = jcomFrom.getString("profile_picture");
                    comment.mDate = jcom.getString("created_time");
                    comment.mID = jcom.getString("id");
                    post.mComments.add(comment);
                }

                // caption
                if(!jdata.isNull("caption")) {
	                JSONObject jcaption = jdata.getJSONObject("caption");
	                post.mCaption = jcaption.getString("text");
	                post.mCaptionDate = jcaption.getString("created_time");
                }

                posts.add(post);
            }
        }catch(Exception e) {
            Logger.l(e);
        }
        return posts;
    }
    
	/**
	 * Keeps only the last path segment of the URL, so directories and any query string are
	 * dropped, and resolves it inside the app's private files directory via getFileStreamPath. Two
	 * URLs ending in the same segment therefore map to the same file.
	 */
	public static String GetFileNameFromURL(String URL, Context ctx) {
		String ret = null;
		Uri uri = Uri.parse(URL);
		final File photo = ctx.getFileStreamPath(uri.getLastPathSegment());
		ret = photo.getAbsolutePath();
		return ret;
	}
    
    /**
     * Returns true whenever the system reports some active network, without checking whether that
     * network is actually connected.
     */
    public static boolean isNetworkConnected(Context ctx) {
    	 ConnectivityManager cm =
(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE
                           );

    	 NetworkInfo ni = cm.getActiveNetworkInfo();
    	 if (ni == null) {
    	  // There are no active networks.
    	  return false;
    	 }
    	 else
    	  return true;
    }
    
    /**
     * Draws an opaque oval filling the bitmap's bounds on a cleared canvas, then draws the bitmap
     * with SRC_IN so its pixels survive only inside the oval. A 100x60 input gives a 100x60
     * ellipse with transparent corners; a square input gives a circle. Null input returns null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {

    	if(bitmap == null)
    		return null;
    	
    	Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
    		    .getHeight(), bitmap.getConfig());

    		    Canvas canvas = new Canvas(output);
    		    // Only the alpha of this colour matters, because SRC_IN replaces the oval's colour
    		    // with the bitmap's pixels.
    		    final int color = 0xff424242;
    		    final Paint paint = new Paint();
    		    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    		    final RectF rectF = new RectF(rect);
    		    paint.setAntiAlias(true);
    		    // Clears to fully transparent so everything outside the oval ends with alpha zero.
    		    canvas.drawARGB(0, 0, 0, 0);
    		    paint.setColor(color);
    		    canvas.drawOval(rectF, paint);
    		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    		    canvas.drawBitmap(bitmap, rect, rect, paint);
    		    return output;
    }

}
