package com.melvinor.locks4i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinor.locks4i.api.GetGIFList;
import com.melvinor.locks4i.ui.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The lock screen's feed pages, likes and comments against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest extends WithApiServer {
	private Host mHost;
	private MainActivity mMain;
	private ViewPager mPager;

	@Before
	public void setUp() throws Exception {
		mHost = new Host();
		Host.signIn("token-mila", "101", "mila.stone", "Mila Stone");
		mHost.start(KeepAliveService.ACTION_UPDATE_CONTENT);
		// Opening before the fetch has finished would find no stored posts.
		mHost.waitForBroadcast("new_data");
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		mPager = (ViewPager) ((ViewGroup) mMain.findViewById(R.id.common)).getChildAt(0);
	}

	private View page(int position) {
		return mPager.findViewById(1000 + position);
	}

	private String text(int position, int id) {
		return ((TextView) page(position).findViewById(id)).getText().toString();
	}

	private String serverPost(String id) throws Exception {
		// The same kind of request the app makes, with the seed user's token.
		String feed = new GetGIFList().requestData(GetGIFList.API_URL + "/users/self/feed?access_token=token-mila");
		// Returns the text from the post's id onward, so a contains check can also match posts
		// after it; an absent id makes indexOf give -1 and substring throw.
		return feed.substring(feed.indexOf("\"id\":\"" + id + "\""));
	}

	@Test
	public void pagesShowThePostsAndTheLastOneLoadsMore() throws Exception {
		// Two posts plus a trailing loading page.
		assertEquals(3, mPager.getAdapter().getCount());
		assertEquals("theo", text(0, R.id.name));
		assertEquals("1K ", text(0, R.id.likes));
		assertEquals("4 ", text(0, R.id.comments_count));
		assertEquals("Lisbon", text(0, R.id.location));
		assertEquals("Morning light over the river", text(0, R.id.comment));
		assertEquals("30m", text(0, R.id.date));
		assertEquals("sunny_days", text(1, R.id.name));
		assertEquals(View.GONE, page(1).findViewById(R.id.caption).getVisibility());
		// For a post without a location the view is absent, not just hidden.
		assertEquals(null, page(1).findViewById(R.id.location));

		// The loading page asks for the next page; without an answer in 10 s it says so and asks again.
		mPager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		assertEquals(mMain.getString(R.string.refresh_problem), ShadowToast.getTextOfLatestToast());
		// runStartedServices also runs the queued requests; the last two actions are equal, the
		// first ask and the repeat after the timeout.
		assertTrue(mHost.runStartedServices().toString().endsWith("2, 2]"));
		// The loaded page brings the count to five, and the pager stays at position 2, which now
		// shows the first new post.
		Host.waitFor(() -> mPager.getAdapter().getCount() == 5);
		assertEquals(2, mPager.getCurrentItem());
		assertEquals("nora.k", text(2, R.id.name));
	}

	private void tap() {
		Host.tap(mPager, 100, 150);
	}

	@Test
	public void doubleTapLikesAndUnlikes() throws Exception {
		// The server starts post 202 at 12 likes.
		assertTrue(serverPost("202").contains("\"count\":12"));
		mPager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// A lone tap, then a double tap more than a second later (the pager times taps by the wall clock), likes.
		tap();
		Thread.sleep(1100);
		tap();
		tap();
		Host.waitFor(() -> text(1, R.id.likes).equals("13 "));
		// Paging away colours the selected page's own likes, not the liked neighbour's.
		mPager.setCurrentItem(0, false);
		assertEquals(0xffffffff, ((TextView) page(0).findViewById(R.id.likes)).getCurrentTextColor());
		// The liked second page keeps a different colour from the selected first page.
		assertEquals(0xff17B5EF, ((TextView) page(1).findViewById(R.id.likes)).getCurrentTextColor());
		mPager.setCurrentItem(1, false);
		Host.waitFor(() -> serverPost("202").contains("\"count\":13"));
		assertTrue(serverPost("202").contains("\"user_has_liked\":true"));
		// Once the animation ends the stored feed knows the like too.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		// Index 1 of the stored feed is the second post, the one just liked.
		assertTrue(new DataManager().getAllData(mMain).get(1).mUserLikes);

		// A second double tap unlikes, both on screen and on the server.
		tap();
		tap();
		Host.waitFor(() -> text(1, R.id.likes).equals("12 "));
		Host.waitFor(() -> serverPost("202").contains("\"count\":12"));
	}

	@Test
	public void longPressFlipsToTheCommentsAndACommentCanBePosted() throws Exception {
		View back = page(0).findViewById(R.id.relFlipper);
		assertTrue(page(0).findViewById(2000).performLongClick());
		ListView list = (ListView) back.findViewById(R.id.comments);
		// The two comments shown first come from the stored feed, before any fetch.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, back.getVisibility());
		// The fetched comments replace the shown ones on the main thread, not while the list may draw.
		CommentsManager.CommentsAdapter adapter = (CommentsManager.CommentsAdapter) list.getAdapter();
		// join waits for the fetch thread; its result is handed to the main thread, so the adapter
		// still holds two until the looper runs.
		adapter.mUpdateThread.join();
		assertEquals(2, adapter.mComments.size());
		Host.waitFor(() -> list.getAdapter().getCount() == 4);
		// The fetched comments begin with "Wow" at index 0.
		assertEquals("Wow", adapter.mComments.get(0).mComment);
		// Commenters' pictures are saved under their user names.
		Host.waitFor(() -> mMain.getFileStreamPath("nora.k.jpg").exists());

		EditText edit = (EditText) back.findViewById(R.id.edit_comment);
		edit.setText("Lovely colours");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// A sent comment goes to the top of the list at once, before the server has it.
		assertEquals("Lovely colours", adapter.mComments.get(0).mComment);
		assertEquals(5, list.getAdapter().getCount());
		Host.waitFor(() -> new GetGIFList().requestData(GetGIFList.API_URL + "/media/201/comments?access_token=token-mila")
				.contains("\"text\":\"Lovely colours\""));

		// Long press on the comments turns back to the picture.
		list.performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, back.getVisibility());
		assertEquals(View.VISIBLE, page(0).findViewById(R.id.first).getVisibility());
	}

	@Test
	public void commentsThatComeAfterTheirPageIsGoneDoNotStopTheScreen() throws Exception {
		page(0).findViewById(2000).performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		ListView list = (ListView) page(0).findViewById(R.id.comments);
		((CommentsManager.CommentsAdapter) list.getAdapter()).mUpdateThread.join();
		// Two pages on, the commented page is released before its comments reach the main thread.
		mPager.setCurrentItem(2, false);
		// The pager has dropped the view of a page two away, so page(0) is null; the idle then
		// delivers its comments and must not throw.
		assertEquals(null, page(0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
