/*
 * Drives MainActivity under Robolectric against a CatalogServer started from
 * stubs/catalog/stations.tsv, covering paging, playback through ShadowMediaPlayer, the exit prompt
 * and the favourites kept in index.xml in the card cache folder. The static helpers are shared
 * with the other test classes: start launches the activity and calls settle, which idles the main
 * looper until the app's worker threads have ended, and playOnline and showFavorites build on
 * start. Sources must be registered with addMedia before the player is given them. A per-test rule
 * makes a network connection from the test thread fail.
 */
package org.vv.music.web.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.vv.business.SDCardHelper;

import catalog.CatalogServer;
import com.adsmogo.adview.AdsMogoLayout;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Started once per class, because CatalogServer binds the fixed port 80 and a second bind
	 * while the first is open would fail.
	 */
	@ClassRule
	public static ExternalResource catalog = catalog();

	/** Runs the catalog stand-in around a test class. */
	static ExternalResource catalog() {
		return new ExternalResource() {
			CatalogServer server;

			@Override
			protected void before() throws IOException {
				// The relative path is only found when the tests run from the directory that holds
				// stubs/; the constructor binds and starts serving before the first test.
				server = new CatalogServer(new File("stubs/catalog/stations.tsv"));
			}

			@Override
			protected void after() {
				// Frees port 80 so that the next class using catalog() can bind it again.
				server.stop();
			}
		};
	}

	/** Refuses network on the main thread, as a device does. */
	@Rule
	public ExternalResource device = new ExternalResource() {
		// Captured when each test's rule is built, before before() replaces the default, so
		// after() can restore it for later tests.
		final ProxySelector selector = ProxySelector.getDefault();

		@Override
		protected void before() {
			// The thread that calls before() is the test thread, where the tests click views and
			// idle the main looper.
			final Thread main = Thread.currentThread();
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					// Java's URL connections ask the default ProxySelector for each connection, so
					// one opened from the test thread fails here while worker threads get through.
					if (Thread.currentThread() == main) {
						throw new IllegalStateException("network on the main thread: " + uri);
					}
					// Worker threads connect directly to whatever address the host name resolves
					// to.
					return List.of(Proxy.NO_PROXY);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
		}

		@Override
		protected void after() {
			ProxySelector.setDefault(selector);
		}
	};

	/**
	 * Appending a file name gives that file from beside stations.tsv; the bare URL with a query
	 * string returns a page of stations.
	 */
	static final String STATION = "http://api.fm-catalog.example/station/";

	/** Each source plays for one second. */
	static void addMedia(String... sources) {
		for (String source : sources) {
			// ShadowMediaPlayer looks these entries up by data source; the 0 is the preparation
			// delay, so prepare completes without advancing the clock.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(1000, 0));
		}
	}

	/** Runs the main looper until the background threads have handed on what the check needs. */
	static void waitFor(BooleanSupplier check) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds plus idle time; the sleep lets worker
		// threads run and the idle runs what they posted.
		for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(check.getAsBoolean());
	}

	/**
	 * Runs the main looper until the app's background threads (unnamed, so "Thread-N", and listed
	 * from their start on, before they run a line) have ended and handed on.
	 */
	static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Both conditions are needed, because a thread can post its result just before it ends.
		// Any other unnamed thread in the JVM delays this too.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("Thread-"))
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Launches the app and waits until it shows page 1. */
	static ActivityController<MainActivity> start() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller;
	}

	/**
	 * Registers the sources, launches, clicks the online row at position with the position as its
	 * id, and waits for the connecting dialog to close.
	 */
	static ActivityController<MainActivity> playOnline(int position, String... sources) throws InterruptedException {
		addMedia(sources);
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		ListView online = activity.findViewById(R.id.lv_online);
		online.performItemClick(online.getChildAt(position), position, position);
		// Runs the click's queued work so the progress dialog is showing before its title is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("连接电台", shadowOf(activity.progressDialog).getTitle().toString());
		waitFor(() -> !activity.progressDialog.isShowing());
		return controller;
	}

	static File cached(String name) {
		return new File(SDCardHelper.getCacheDirInSDCard() + name);
	}

	/** Lists the online rows at the given positions in index.xml and shows the favourites. */
	@SuppressWarnings("unchecked")
	static ListView showFavorites(MainActivity activity, int... positions) {
		ListView online = activity.findViewById(R.id.lv_online);
		List<Map<String, String>> favorites = new ArrayList<Map<String, String>>();
		for (int position : positions) {
			favorites.add((Map<String, String>) online.getAdapter().getItem(position));
		}
		new FavoriteService().saveInfosToXml(favorites, cached("index.xml").getPath());
		activity.findViewById(R.id.btn_my_favorite).performClick();
		return activity.findViewById(R.id.lv_local);
	}

	static String row(ListView list, int position, int id) {
		// With no view to reuse, getView builds a fresh row, so rows not laid out on screen can be
		// read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsFirstPage() throws Exception {
		MainActivity activity = start().get();
		ListView online = activity.findViewById(R.id.lv_online);
		// Logos are stored on the card as they load; pic1.png belongs to the first station.
		assertTrue(cached("pic1.png").isFile());
		ImageView logo = online.getChildAt(0).findViewById(R.id.iv_logo);
		// -1 means the drawable was not made from a resource, so the row shows the loaded logo,
		// not a placeholder image.
		assertEquals(-1, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// Ten stations at eight a page: page 1 lists eight, and CatalogServer counts (10 + 8 - 1)
		// / 8 = 2 pages.
		assertEquals(8, online.getAdapter().getCount());
		assertEquals("晨间音乐", row(online, 0, R.id.tv_title));
		assertEquals("电台八", row(online, 7, R.id.tv_name));
		assertEquals("1 / 2", ((Button) activity.findViewById(R.id.btn_page)).getText().toString());
		assertFalse(activity.findViewById(R.id.btn_previous).isEnabled());
		assertTrue(activity.findViewById(R.id.btn_next).isEnabled());
	}

	@Test
	public void pagesThroughTheCatalog() throws Exception {
		MainActivity activity = start().get();
		ListView online = activity.findViewById(R.id.lv_online);
		Button page = activity.findViewById(R.id.btn_page);
		// Next fetches page 2, which holds the ninth and tenth stations.
		activity.findViewById(R.id.btn_next).performClick();
		settle();
		assertEquals(2, online.getAdapter().getCount());
		assertEquals("电台九", row(online, 0, R.id.tv_name));
		assertEquals("2 / 2", page.getText().toString());
		assertFalse(activity.findViewById(R.id.btn_next).isEnabled());
		assertTrue(activity.findViewById(R.id.btn_previous).isEnabled());
		activity.findViewById(R.id.btn_previous).performClick();
		settle();
		assertEquals("1 / 2", page.getText().toString());
		assertEquals("电台一", row(online, 0, R.id.tv_name));

		page.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("请拖动选择页码", shadowOf(dialog).getTitle().toString());
		// The SeekBar is the second child of the dialog's custom view, so this breaks if that
		// layout's order changes.
		SeekBar seekBar = (SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
		// Progress counts from 0, so 1 stands for page 2, as the positive case below confirms.
		seekBar.setProgress(1);
		// The negative button leaves the page unchanged, whatever the seek bar shows.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("1 / 2", page.getText().toString());
		page.performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setProgress(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("2 / 2", page.getText().toString());
		assertEquals("电台十", row(online, 1, R.id.tv_name));
	}

	@Test
	public void playsAnOnlineStation() throws Exception {
		// Position 2 is the third station, with two sources; the first plays and both are kept in
		// musicList.
		MainActivity activity = playOnline(2, STATION + "s3a.mp3", STATION + "s3b.mp3").get();
		assertEquals(DataSource.toDataSource(STATION + "s3a.mp3"), shadowOf(activity.mediaPlayer).getDataSource());
		assertTrue(activity.mediaPlayer.isPlaying());
		assertEquals(2, activity.musicList.size());
		assertEquals("古典时光", activity.tvTitle.getText().toString());
		assertEquals("电台三", activity.tvName.getText().toString());
		assertEquals(120, activity.bigLogoBitmap.getWidth());
		ListView online = activity.findViewById(R.id.lv_online);
		// The playing row is shaded black at alpha 60 of 255; the others stay transparent.
		assertEquals(Color.argb(60, 0, 0, 0), ((ColorDrawable) online.getChildAt(2).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) online.getChildAt(1).getBackground()).getColor());
	}

	@Test
	public void playsACachedSourceFromTheCard() throws Exception {
		// Creates the cache folder, which a fresh test may lack, and an empty local copy of
		// station 2's audio.
		cached("").mkdirs();
		cached("s2.mp3").createNewFile();
		// Only the card path is registered, and the data source shows that the card file is played
		// in place of the URL.
		MainActivity activity = playOnline(1, cached("s2.mp3").getPath()).get();
		assertEquals(DataSource.toDataSource(cached("s2.mp3").getPath()), shadowOf(activity.mediaPlayer).getDataSource());
		assertEquals(1, activity.musicList.size());
	}

	@Test
	public void playerWindowPausesResumesAndHides() throws Exception {
		addMedia(STATION + "s2.mp3");
		MainActivity activity = start().get();
		Button play = activity.mediaPlayerView.findViewById(R.id.btn_play);
		activity.findViewById(R.id.btn_show_player_window).performClick();
		assertTrue(activity.popupWindow.isShowing());
		// With no station chosen yet, play leaves the player idle, with nothing loaded, and shows
		// the same label as after a pause.
		play.performClick();
		assertEquals("播放", play.getText().toString());
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(activity.mediaPlayer).getState());
		activity.mediaPlayerView.findViewById(R.id.btn_hide).performClick();
		assertFalse(activity.popupWindow.isShowing());

		ListView online = activity.findViewById(R.id.lv_online);
		online.performItemClick(online.getChildAt(1), 1, 1);
		waitFor(() -> "电台二".contentEquals(activity.tvName.getText()));
		activity.findViewById(R.id.btn_show_player_window).performClick();
		assertTrue(activity.popupWindow.isShowing());
		assertEquals("午间新闻", ((TextView) activity.mediaPlayerView.findViewById(R.id.tv_title)).getText().toString());
		ImageView logo = activity.mediaPlayerView.findViewById(R.id.iv_logo_big);
		assertEquals(activity.bigLogoBitmap, ((BitmapDrawable) logo.getDrawable()).getBitmap());
		play.performClick();
		assertEquals("播放", play.getText().toString());
		assertFalse(activity.mediaPlayer.isPlaying());
		play.performClick();
		assertEquals("暂停", play.getText().toString());
		assertTrue(activity.mediaPlayer.isPlaying());
	}

	@Test
	public void playsTheSourcesInOrder() throws Exception {
		MainActivity activity = playOnline(0, STATION + "s1a.mp3", STATION + "s1b.mp3", STATION + "s1c.mp3").get();
		Button play = activity.mediaPlayerView.findViewById(R.id.btn_play);
		for (String next : new String[] { "s1b.mp3", "s1c.mp3" }) {
			// Each source lasts 1000 ms, so advancing the looper clock 1100 ms passes its end and
			// completion starts the next source.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			assertEquals(DataSource.toDataSource(STATION + next), shadowOf(activity.mediaPlayer).getDataSource());
			assertTrue(activity.mediaPlayer.isPlaying());
		}
		assertEquals("暂停", play.getText().toString());
		// After the last source ends, nothing else starts and the button returns to its play
		// label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(activity.mediaPlayer.isPlaying());
		assertEquals("播放", play.getText().toString());
	}

	@Test
	public void backKeyAsksBeforeExit() throws Exception {
		ActivityController<MainActivity> controller = playOnline(1, STATION + "s2.mp3");
		MainActivity activity = controller.get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// true means the key was consumed and the exit prompt shown in place of the default back
		// action.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定要退出吗?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(activity.mediaPlayer.isPlaying());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Confirming releases the player, shown as END, finishes the activity and kills the
		// process, which ShadowProcess records.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(activity.findViewById(R.id.admogo_layout) instanceof AdsMogoLayout);
		controller.destroy();
	}

	@Test
	public void addsAFavoriteOnce() throws Exception {
		MainActivity activity = start().get();
		ListView online = activity.findViewById(R.id.lv_online);
		View add = online.getChildAt(2).findViewById(R.id.btn_add_favorite);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		waitFor(() -> online.getChildAt(2).findViewById(R.id.btn_add_favorite).getVisibility() == View.GONE);
		// Adding downloads both images and every audio source of station 3 to the card, each as
		// long as the served file.
		for (String name : new String[] { "big3.png", "pic3.png", "s3a.mp3", "s3b.mp3" }) {
			assertEquals(new File("stubs/catalog/" + name).length(), cached(name).length());
		}
		// The progress dialog has closed by now, so the check searches every dialog shown so far.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& "正在努力下载音频文件".equals(shadowOf((ProgressDialog) d).getMessage().toString())));
		assertFalse(activity.progressDialog.isShowing());
		List<Map<String, String>> favorites = new FavoriteService().readInfosFromXml(cached("index.xml").getPath());
		assertEquals(List.of(online.getAdapter().getItem(2)), favorites);

		// listed already: the file stays as it is and the button goes once the audio is back
		byte[] index = Files.readAllBytes(cached("index.xml").toPath());
		cached("s3a.mp3").delete();
		// Paging away and back reloads page 1, so row 2 is rebuilt from fresh page data.
		activity.findViewById(R.id.btn_next).performClick();
		settle();
		activity.findViewById(R.id.btn_previous).performClick();
		settle();
		online.getChildAt(2).findViewById(R.id.btn_add_favorite).performClick();
		waitFor(() -> online.getChildAt(2).findViewById(R.id.btn_add_favorite).getVisibility() == View.GONE);
		assertFalse(activity.progressDialog.isShowing());
		// Compared as text, so the second add must neither rewrite nor append to the index.
		assertEquals(new String(index, "UTF-8"), new String(Files.readAllBytes(cached("index.xml").toPath()), "UTF-8"));
	}

	@Test
	public void switchesBetweenOnlineAndFavorites() throws Exception {
		MainActivity activity = start().get();
		// Removes the fifth station's cached logo so the favourites list has to fetch it.
		cached("pic5.png").delete();
		// Positions 4 and 1 become favourite rows 0 and 1: the fifth station, then the second.
		ListView local = showFavorites(activity, 4, 1);
		// Waits for the logo fetch to end and its result to reach the row.
		settle();
		ImageView logo = local.getChildAt(0).findViewById(R.id.iv_logo);
		// not cached: fetched off the main thread, in place of the loading logo
		assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
		assertEquals(-1, shadowOf(logo.getDrawable()).getCreatedFromResId());
		Button favorites = activity.findViewById(R.id.btn_my_favorite);
		assertEquals("在线资源", favorites.getText().toString());
		assertEquals(View.VISIBLE, local.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_online).getVisibility());
		assertEquals(2, local.getAdapter().getCount());
		assertEquals("爵士之夜", row(local, 0, R.id.tv_title));
		assertEquals("电台二", row(local, 1, R.id.tv_name));
		favorites.performClick();
		assertEquals("收藏夹", favorites.getText().toString());
		assertEquals(View.GONE, local.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_online).getVisibility());
	}

	@Test
	public void playsAFavoriteFromTheCard() throws Exception {
		MainActivity activity = start().get();
		// Station 2's audio is on the card and registered only under its card path.
		cached("s2.mp3").createNewFile();
		addMedia(cached("s2.mp3").getPath());
		ListView local = showFavorites(activity, 4, 1);
		shadowOf(Looper.getMainLooper()).idle();
		local.performItemClick(local.getChildAt(1), 1, 1);
		waitFor(() -> "电台二".contentEquals(activity.tvName.getText()));
		assertEquals(DataSource.toDataSource(cached("s2.mp3").getPath()), shadowOf(activity.mediaPlayer).getDataSource());
		assertTrue(activity.mediaPlayer.isPlaying());
		assertEquals("午间新闻", activity.tvTitle.getText().toString());
		assertEquals(Color.argb(60, 0, 0, 0), ((ColorDrawable) local.getChildAt(1).getBackground()).getColor());
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void removesAFavorite() throws Exception {
		MainActivity activity = start().get();
		// Local files for stations 1 and 2; pic1.png is already cached from start-up.
		for (String name : new String[] { "big1.png", "s1a.mp3", "s1b.mp3", "s1c.mp3", "s2.mp3" }) {
			cached(name).createNewFile();
		}
		ListView local = showFavorites(activity, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Removing row 0 deletes the first station's cover, logo and all three audio files, keeps
		// station 2's audio, and rewrites index.xml with station 2 alone.
		local.getChildAt(0).findViewById(R.id.btn_remove_favorite).performClick();
		for (String name : new String[] { "big1.png", "pic1.png", "s1a.mp3", "s1b.mp3", "s1c.mp3" }) {
			assertFalse(name, cached(name).exists());
		}
		assertTrue(cached("s2.mp3").exists());
		assertEquals(1, local.getAdapter().getCount());
		assertEquals("电台二", row(local, 0, R.id.tv_name));
		List<Map<String, String>> favorites = new FavoriteService().readInfosFromXml(cached("index.xml").getPath());
		assertEquals(1, favorites.size());
		assertEquals("2", favorites.get(0).get("id"));
	}
}
