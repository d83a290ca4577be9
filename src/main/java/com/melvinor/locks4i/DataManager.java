/*
 * Keeps up to three raw feed strings in preferences as feed_count plus feed_0, feed_1 and so on,
 * and a separate next_url history, and turns the feeds into one flat post list for paging. Each
 * public feed method rereads the feeds from preferences before use, and each mutator writes them
 * all back, so mFeeds only mirrors storage between calls. loadData parses every feed, strips
 * blacklisted users and records where the first and last feeds start and end, which loadNext,
 * loadPrev and loadCurrentData turn into the selected index. The returned list is the shared
 * mPosts field, cleared and refilled by the next load.
 */
package com.melvinor.locks4i;

import android.content.Context;

import com.melvinor.locks4i.api.Post;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class DataManager {
    private ArrayList<Post> mPosts = new ArrayList<Post>();
    /**
     * Caps the stored feeds and offsets the history: getPrevUrl and historyEmpty measure back from
     * the newest MAX_FEEDS history entries.
     */
    private static int MAX_FEEDS = 3;

    /**
     * Set by loadData: the first index is always 0, the next index is the first post of the last
     * feed, the prev index the last post of the first feed.
     */
    int mStartFirstIndex;
    int mStartNextIndex;
    int mStartPrevIndex;
    /**
     * True after loadData when at least one feed is stored but no post survives parsing and
     * blacklist filtering.
     */
    boolean mAllDataBlackList = false;


    private int mSelectedItem;
    private LinkedList<String> mFeeds = new LinkedList<String>();


    public boolean noDataInFeed()
    {
        return mAllDataBlackList;
    }


    public void addFeedTail(String str, Context context) {
        loadFeeds( context );

        mFeeds.addLast(str);

        // Keeps a window of three feeds: appending a fourth drops the oldest one at the head.
        if (mFeeds.size() > MAX_FEEDS ) {
            Logger.l("reach maximimum feeds- remove first");
            mFeeds.removeFirst();
        }

        saveFeeds();
    }

    public void addFeedHead(String str, Context context) {
        loadFeeds( context );

        mFeeds.addFirst( str );

        // Prepending mirrors this by dropping the feed at the tail.
        if (mFeeds.size() > MAX_FEEDS ) {
            Logger.l("reach maximimum feeds- remove last");
            mFeeds.removeLast();
        }

        saveFeeds();
    }

    public String getNextUrl(Context context) {
        loadFeeds( context );

        if( mFeeds.size() == 0 )
            return null;

        // The newest feed sits at the tail, so its own next link continues paging.
        return Post.getNextUrl(mFeeds.get(mFeeds.size() - 1));
    }

    public String getPrevUrl(Context context) {
        if (!Pref.contains("next_url")) {
            return null;
        }

        String prevUrl = null;

        ArrayList<String> allUrls = new ArrayList<String>(Pref.getStringList("next_url"));

        // With 5 history entries the one at index 1 is returned, just before the newest three;
        // with three or fewer there is none.
        if( allUrls.size() > MAX_FEEDS )
            prevUrl = allUrls.get(allUrls.size()-MAX_FEEDS-1);

        return prevUrl;
    }

    public void removePrevUrL()
    {
        if (Pref.contains("next_url"))
        {
            ArrayList<String> allUrls = new ArrayList<String>(Pref.getStringList("next_url"));

            // Drops the newest entry; the key itself is removed once nothing is left.
            allUrls.remove(allUrls.size()-1);

            if (allUrls.isEmpty())
            {
                Logger.l("remove next url");
                Pref.remove("next_url");
            }
            else
            {
                Pref.setStringList("next_url",allUrls);
            }
        }
    }

    public static boolean historyEmpty() {
        if( Pref.contains("next_url")) {
            ArrayList<String> allUrls = new ArrayList<String>(Pref.getStringList("next_url"));

            // Reports empty while at most three entries exist, matching getPrevUrl; e.g. size 3
            // gives 0 < 1, true, and size 4 gives false.
            return allUrls.size()-MAX_FEEDS < 1;
        }
        else{
            Logger.l("DataManager - History is empty");
        }

        return true;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    public void setCurrentItem(int index) {
        mSelectedItem = index;
    }


    public ArrayList<Post> loadNext(Context context) {
        loadData(context);

        mSelectedItem = mStartNextIndex;

        return mPosts;
    }

    public ArrayList<Post> loadPrev(Context context) {
        loadData(context);

        mSelectedItem = mStartPrevIndex;

        return mPosts;
    }


    public ArrayList<Post> loadCurrentData(Context context) {
        loadData(context);

        mSelectedItem = mStartFirstIndex;

        return mPosts;
    }

    public void updateLike(boolean liked, Context context, String fileName) {
        loadFeeds( context );

        String data;
        boolean found = false;

        // Only the first feed for which Post.ChangeLike returns new text is replaced, and feeds
        // are saved only when one changed.
        for (int i=0; i < mFeeds.size(); i++ ) {
            String s = mFeeds.get(i);
            data = Post.ChangeLike(s, fileName,liked);
            if( data != null  ) {
                Logger.l("like found and changed!");
                found = true;
                mFeeds.set(i,data);
                break;
            }
        }

        if( found ) {
            saveFeeds();
        }
    }

    // Returns the matching post, or the last post when none matches
    public Post loadPin(Context context,String currentPin) {
        Post selectedPin = null;
        // Uses getAllData, so blacklisted posts can match here too; with no stored posts the
        // result is null.
        ArrayList<Post> result = getAllData(context);

        for (Post p : result) {
            selectedPin = p;
            if (p.mFileName.equals(currentPin)) {
                break;
            }
        }

        return selectedPin;
    }

    public ArrayList<Post> LoadFileName(Context context, String selectFileName ) {
        loadData( context );

        // Counts up from 0 to the match; when nothing matches it ends equal to mPosts.size().
        mSelectedItem = mStartFirstIndex;

        for( Post p:mPosts) {
            if (p.mFileName.equals(selectFileName))
            {
                break;
            }

            mSelectedItem++;
        }


        return mPosts;
    }

    /**
     * Unlike loadData, keeps blacklisted posts and leaves the start indices and mAllDataBlackList
     * unchanged.
     */
    public ArrayList<Post> getAllData(Context context ) {
        loadFeeds( context );

        mPosts.clear();

        for (String s : mFeeds) {
            ArrayList<Post> posts = Post.fromJSON(s,context,true);
            mPosts.addAll(posts);
        }

        return mPosts;
    }

    public void clear() {
        // Removes only the feed keys below the stored count, then resets the count and drops the
        // whole history.
        int FeedCount = Pref.getPrefInt("feed_count", 0);

        for (int i = 0; i < FeedCount; i++) {
            String feedName = String.format("feed_%d", i);

            Pref.remove(feedName);
        }

        Pref.setPrefInt("feed_count",0 );


        Pref.remove("next_url" );
    }


    public void saveNextUrl(String url)
    {
        // The first URL is written with setPrefString and later ones through the string list,
        // appended at the end so the newest is last.
        if (Pref.contains("next_url")) {
            ArrayList<String> allUrls = new ArrayList<String>(Pref.getStringList("next_url"));

            allUrls.add(url);

            Pref.setStringList("next_url",allUrls);
        }
        else
            Pref.setPrefString("next_url",url);
    }

    private void loadFeeds(Context context) {
        int FeedCount = Pref.getPrefInt("feed_count", 0);

        mFeeds.clear();

        for (int i = 0; i < FeedCount; i++) {
            String feedName = String.format("feed_%d", i);
            String feed = Pref.getPrefString( feedName);

            mFeeds.add(feed);
        }
    }

    private void saveFeeds() {
        // loadFeeds and clear read only keys below this count, so keys left from a larger earlier
        // count are ignored.
        Pref.setPrefInt( "feed_count", mFeeds.size());

        for (int i = 0; i < mFeeds.size(); i++) {
            String feedName = String.format("feed_%d", i);

            Pref.setPrefString(feedName, mFeeds.get(i));
        }
    }

    private void loadData(Context context) {
        loadFeeds( context );

        mPosts.clear();

        // next[i] holds the running post count after feed i, which is the start index of feed i+1
        // in mPosts.
        int[] next = new int[mFeeds.size()];
        int i=0;
        int nextCount = 0;

        for (String s : mFeeds) {
            ArrayList<Post> posts = Post.fromJSON(s,context,true);

            removeBlackList(posts);
            nextCount += posts.size();
            next[i++] = nextCount;

            mPosts.addAll(posts);
        }

        mStartFirstIndex = 0;
        // Example: feeds keeping 4, 5 and 6 posts give next = [4, 9, 15], so next starts at 9, the
        // first post of the last feed, and prev at 3, the last post of the first feed; with one
        // feed or none both are 0.
        mStartNextIndex = mFeeds.size() > 1 ? next[mFeeds.size() - 2] : 0;
        mStartPrevIndex = mFeeds.size() > 1 ? next[0]-1 : 0;
        mAllDataBlackList = mFeeds.size() > 0 && mPosts.size() == 0 ? true : false;
    }

    private void removeBlackList(ArrayList<Post> posts) {
        if (Pref.contains("BlackList")) {
            Logger.l("Feed: Load Black List");

            // Matches on each post's user ID; the set gives constant-time lookups.
            HashSet<String> BlackList = new HashSet<String>(Pref.getStringList("BlackList"));

            // Iterator.remove drops posts during traversal without a
            // ConcurrentModificationException.
            for (Iterator<Post> postIt = posts.iterator(); postIt.hasNext(); ) {
                Post p = postIt.next();
                if (BlackList.contains(p.mUserID)) {
                    postIt.remove();
                }
            }
        }
    }
}
