/*
 * Browses a paged station catalog fetched as JSON and plays a chosen station's up to three audio
 * sources one after another through a single shared MediaPlayer. Saved stations have their logos
 * and audio downloaded into the SD card cache directory and are listed in index.xml there.
 * Network, file and player setup run on background threads, which report to the UI thread through
 * the handler's numbered messages; these create, update and dismiss one shared progressDialog and
 * highlight the playing row. musicList and subMusicIndex are shared by the row click threads, the
 * completion listener and the play button. The popup player view is inflated once in onCreate and
 * reused by showMediaPlayerWindow.
 */
package org.vv.music.web.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.adsmogo.adview.AdsMogoLayout;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.vv.business.SDCardHelper;

public class MainActivity extends Activity {
	/**
	 * Holds the current online page only. getListPage replaces it as a whole, and MyListAdapter
	 * reads this field on every call rather than keeping its own copy.
	 */
	List<Map<String, String>> list;
	ListView lvOnline;
	ListView lvLocal;
	/**
	 * A new adapter is built for each loaded page, so the row highlight set through setSelectItem
	 * goes back to none after paging.
	 */
	MyListAdapter adapter;
	MyLocalListAdapter localAdapter;
	Button btnShowPlayWindow;
	Button btnMyFavorite;
	Button btnNext;
	Button btnPlay;
	Button btnHide;
	Button btnPage;
	Button btnPrevious;
	/**
	 * Decides which list is visible: true shows the saved-station list built from index.xml, and
	 * false shows the online list with its paging bar.
	 */
	boolean isShowFavorite = false;
	LinearLayout llOnline;
	/**
	 * Both page counters are 1-based. The paging buttons change currentPage before a fetch, and
	 * the fetch then overwrites both counters with the server's values.
	 */
	int pageCount = 1;
	int currentPage = 1;
	/**
	 * Number of items asked for per page; it is sent as the sum query parameter.
	 */
	int sum = 8;
	FavoriteService favoriteService = new FavoriteService();
	View mediaPlayerView;
	PopupWindow popupWindow;
	MediaPlayer mediaPlayer;
	ImageView ivLogoBig;
	TextView tvName;
	TextView tvTitle;
	Handler handler;
	/**
	 * Set by the last row click thread and shown only the next time the popup is opened. It stays
	 * null until a logo decodes.
	 */
	Bitmap bigLogoBitmap;
	/**
	 * Only one dialog is tracked. Each case that creates a dialog replaces this reference, so
	 * progress updates and dismissals always act on the most recently created one.
	 */
	ProgressDialog progressDialog;
	/**
	 * Playback sources for the current station, in play order. A null or empty list means there is
	 * nothing to pause or resume.
	 */
	List<String> musicList;
	/**
	 * Index into musicList of the source now loaded. It is reset to 0 on each station click and
	 * advanced by the completion listener.
	 */
	int subMusicIndex = 0;
	int popupWindowState = 0;
	/**
	 * Screen density, set in onCreate before px is first used.
	 */
	float scale;
	/**
	 * Fetches one catalog page and returns its items, none when the fetch fails; pageCount and
	 * currentPage are overwritten with the server's "total" and "page" values.
	 */
	private List<Map<String, String>> getCatelogFromJson() {
		List<Map<String, String>> page = new ArrayList<Map<String, String>>();
		// The page number and page size go into the query. For example, currentPage 2 with sum 8
		// asks for the second block of eight items.
		String uri="http://api.fm-catalog.example/station/?p=item&page="+currentPage+"&catid=all&sum="+sum;
		Document document = null;
		try {
			// Jsoup parses the reply as HTML. The JSON body is then recovered as the document's
			// text at the next step.
			document = Jsoup.connect(uri).userAgent("Mozilla").get();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A failed connection leaves document null. The empty page is returned, and the page
		// counters keep the values the caller set.
		if (document == null) {
			return page;
		}
		String json = document.text();
		try {
			JSONObject response = new JSONObject(json);
			// The server's total is used directly as the number of pages for the paging buttons
			// and the page picker.
			pageCount = response.getInt("total");
			currentPage = response.getInt("page");
			JSONArray items = response.getJSONArray("response");
			
			for (int i = 0; i < items.length(); i++) {
				// getString throws when a key is missing. The catch below then stops the loop, and
				// the items parsed before that point are still returned.
				JSONObject item = items.getJSONObject(i);
				int id = item.getInt("id");
				String title = item.getString("title");
				String name = item.getString("name");
				String picBigSrc = item.getString("cover_big");
				String picSmallSrc = item.getString("pic");
				String musicSrc = item.getString("mp3");
				String musicSrc2 = item.getString("mp3_2");
				String musicSrc3 = item.getString("mp3_3");
				String weiboSrc = item.getString("weibo");
				Map<String, String> itemMap = new HashMap<String, String>();
				itemMap.put("id", String.valueOf(id));
				itemMap.put("title", title);
				itemMap.put("name", name);
				// Cover and logo paths arrive without the catalog base, so the base is prepended
				// here; the other fields are stored as given.
				itemMap.put("picBigSrc", "http://api.fm-catalog.example/station"
						+ picBigSrc);
				itemMap.put("picSmallSrc",
						"http://api.fm-catalog.example/station" + picSmallSrc);
				itemMap.put("mp3", musicSrc);
				itemMap.put("mp3_2", musicSrc2);
				itemMap.put("mp3_3", musicSrc3);
				itemMap.put("weibo", weiboSrc);
				page.add(itemMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return page;
	}

	/**
	 * Reloads the current page off the UI thread, then shows it there and recomputes the paging
	 * buttons; previous is disabled on page 1 and next on the last page, e.g. 1 / 5 disables only
	 * previous.
	 */
	private void getListPage() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final List<Map<String, String>> page = getCatelogFromJson();
				// View and adapter changes must happen on the UI thread, so the result is handed
				// to the handler, which was created on it.
				handler.post(new Runnable() {

					@Override
					public void run() {
						list = page;
						adapter = new MyListAdapter();
						lvOnline.setAdapter(adapter);
						if (currentPage <= 1) {
							btnPrevious.setEnabled(false);
						} else {
							btnPrevious.setEnabled(true);
						}
						if (currentPage >= pageCount) {
							btnNext.setEnabled(false);
						} else {
							btnNext.setEnabled(true);
						}
						btnPage.setText(currentPage + " / " + pageCount);
					}
				});
			}
		}).start();
	}
	/**
	 * Converts dp to whole pixels, rounding to the nearest. For example, 3 dp at density 1.5 gives
	 * 4.5 + 0.5 = 5.0, which becomes 5.
	 */
	private int px(int dp){
		return (int) (dp*scale+0.5f);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		scale = this.getResources().getDisplayMetrics().density;
		
		// One player serves the whole activity. Every row click resets and reuses it, and
		// onDestroy releases it.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		btnMyFavorite = (Button) findViewById(R.id.btn_my_favorite);
		btnPrevious = (Button) findViewById(R.id.btn_previous);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnPage = (Button) findViewById(R.id.btn_page);
		lvLocal = (ListView) findViewById(R.id.lv_local);
		lvOnline = (ListView) findViewById(R.id.lv_online);
		btnShowPlayWindow = (Button) findViewById(R.id.btn_show_player_window);
		llOnline = (LinearLayout) findViewById(R.id.ll_online);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The player view is inflated here without a parent. Its buttons and labels are bound once
		// and then reused by every popup shown.
		mediaPlayerView = layoutInflater.inflate(R.layout.media_player_view,
				null);
		btnPlay = (Button) mediaPlayerView.findViewById(R.id.btn_play);
		btnHide = (Button) mediaPlayerView.findViewById(R.id.btn_hide);
		ivLogoBig = (ImageView) mediaPlayerView.findViewById(R.id.iv_logo_big);
		tvTitle = (TextView) mediaPlayerView.findViewById(R.id.tv_title);
		tvName = (TextView) mediaPlayerView.findViewById(R.id.tv_name);
		btnShowPlayWindow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMediaPlayerWindow();

			}
		});
		btnMyFavorite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each time the saved list is shown, index.xml is read again, so stations added
				// since the last toggle appear.
				isShowFavorite = !isShowFavorite;
				if (isShowFavorite) {
					llOnline.setVisibility(View.GONE);
					lvLocal.setVisibility(View.VISIBLE);
					btnMyFavorite.setText("在线资源");

					FavoriteService localFavoriteService = new FavoriteService();
					List<Map<String, String>> localList = localFavoriteService
							.readInfosFromXml(SDCardHelper
									.getCacheDirInSDCard() + "index.xml");
					localAdapter = new MyLocalListAdapter(localList);
					lvLocal.setAdapter(localAdapter);
				} else {
					llOnline.setVisibility(View.VISIBLE);
					lvLocal.setVisibility(View.GONE);
					btnMyFavorite.setText("收藏夹");
				}
			}
		});
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The buttons are updated at once to block repeated taps; getListPage sets them
				// again from the server's counters once the fetch completes.
				currentPage += 1;
				if (currentPage >= pageCount) {
					btnNext.setEnabled(false);
				}
				btnPrevious.setEnabled(true);
				getListPage();
			}
		});
		btnPage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Builds a row holding a label with the page number next to a seek bar that takes
				// the remaining width.
				LinearLayout ll=new LinearLayout(MainActivity.this);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				
				final TextView tvPage=new TextView(MainActivity.this);
				tvPage.setLayoutParams(new LinearLayout.LayoutParams(px(40), LinearLayout.LayoutParams.WRAP_CONTENT));
				tvPage.setPadding(px(3),px(3),px(3),px(3));
				tvPage.setGravity(Gravity.CENTER);
				tvPage.setTextColor(Color.WHITE);
				tvPage.setText(String.valueOf(currentPage));
				ll.addView(tvPage);
				
				final SeekBar skbPage=new SeekBar(MainActivity.this);
				skbPage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
				// The seek bar is 0-based. With 5 pages its maximum is 4, and currentPage 3 starts
				// it at progress 2.
				skbPage.setMax(pageCount-1);//第一页为0
				skbPage.setProgress(currentPage-1);
				skbPage.setPadding(px(3),px(3),px(3),px(3));
				ll.addView(skbPage);
				
				skbPage.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Shows the 1-based page for the thumb position, so progress 4 shows 5.
						tvPage.setText(progress+1+"");
						
					}
				});
				
				new AlertDialog.Builder(MainActivity.this).setTitle("请拖动选择页码")
						.setIcon(android.R.drawable.ic_dialog_info).setView(ll)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Converts back to a 1-based page: progress 4 loads page 5.
								currentPage=skbPage.getProgress()+1;
								dialog.dismiss();
								getListPage();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
		btnPrevious.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirrors the next button: it moves back one page and updates the buttons before
				// the fetch.
				currentPage -= 1;
				if (currentPage <= 1) {
					btnPrevious.setEnabled(false);
				}
				btnNext.setEnabled(true);
				getListPage();
			}
		});

		// The handler is created on the UI thread in onCreate, so both its messages and the
		// runnables posted to it run there. Background threads make all their dialog and list
		// changes through it.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 4098: // show audio download progress
					progressDialog = new ProgressDialog(MainActivity.this);
					progressDialog.setMessage("正在努力下载音频文件");
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					break;
				case 4099: // show picture download spinner
					progressDialog = new ProgressDialog(MainActivity.this);
					progressDialog.setMessage("正在努力下载图片文件");
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					break;
				case 4097: // dismiss dialog
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					break;
				case 4096: // update download progress
					// arg1 carries the percent from the download callback. The value goes to
					// whichever dialog is current, which is the horizontal one created by 4098
					// while audio downloads.
					progressDialog.setProgress(msg.arg1);
					break;
				case 4100: // connecting to station
					progressDialog = new ProgressDialog(MainActivity.this);
					progressDialog.setTitle("连接电台");
					progressDialog.setMessage("正在努力连接电台");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();

					break;
				case 4101: // online item is playing
					Map<String, String> playItem = (Map<String, String>) msg.obj;
					// arg1 is the clicked row's position; invalidating the list redraws the rows
					// so only that row is shaded.
					adapter.setSelectItem(msg.arg1);
					adapter.notifyDataSetInvalidated();
					tvName.setText(playItem.get("name"));
					tvTitle.setText(playItem.get("title"));
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					break;
				case 4103: // local item is playing
					Map<String, String> localPlayItem = (Map<String, String>) msg.obj;
					localAdapter.setSelectItem(msg.arg1);
					localAdapter.notifyDataSetInvalidated();
					tvName.setText(localPlayItem.get("name"));
					tvTitle.setText(localPlayItem.get("title"));
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					break;

				case 4102: // dismiss dialog and refresh online list
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					adapter.notifyDataSetInvalidated();
					break;
				default:
					break;
				}
			}

		};
		// When a source ends, the next one in musicList plays. For example, with three sources,
		// finishing index 2 moves the index to 3, which is not below 3, so the button goes back to
		// its play label.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (musicList != null && musicList.size() != 0) {
					// The player must be reset before a new data source can be set.
					mediaPlayer.reset();
					subMusicIndex++;
					if (subMusicIndex < musicList.size()) {
						try {
							mediaPlayer.setDataSource(musicList
									.get(subMusicIndex));
							mediaPlayer.prepare();
							mediaPlayer.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							// an unreachable source leaves the player unprepared: nothing to resume
							musicList.clear();
							btnPlay.setText("播放");
						}
					} else {
						btnPlay.setText("播放");
					}
				}
			}
		});
		lvLocal.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {
				handler.sendEmptyMessage(4100);

				final Map<String, String> map = (Map<String, String>) parent
						.getItemAtPosition(position);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// One station at a time: a second tap waits until the first has set up the
						// shared player and musicList.
						synchronized (mediaPlayer) {

							subMusicIndex = 0;
							// A new list replaces the previous station's sources, so the
							// completion listener and play button act only on this station.
							musicList = new ArrayList<String>();
						
							// A cached copy is preferred to the network. Its file name is the
							// URL's last path segment, so a source ending in /show.mp3 is looked
							// up as show.mp3 in the cache directory.
							String musicSrc = map.get("mp3");
							String musicName=musicSrc.substring(musicSrc
									.lastIndexOf("/") + 1);
							if(new File(SDCardHelper.getCacheDirInSDCard()+musicName).exists()){
								System.out.println(SDCardHelper
										.getCacheDirInSDCard()+musicName);
								musicList.add(SDCardHelper
										.getCacheDirInSDCard()+musicName);
							}else{
								musicList.add(musicSrc);
							}
							// The second and third sources are added only when present and
							// non-empty, so musicList holds one to three entries.
							if (map.get("mp3_2") != null
									&& !"".equals(map.get("mp3_2"))) {
								String musicSrc2 = map.get("mp3_2");
								String musicName2=musicSrc2.substring(musicSrc2
										.lastIndexOf("/") + 1);
								if(new File(SDCardHelper.getCacheDirInSDCard()+musicName2).exists()){
									System.out.println(SDCardHelper
											.getCacheDirInSDCard()+musicName2);
									musicList.add(SDCardHelper
											.getCacheDirInSDCard()+musicName2);
								}else{
									musicList.add(musicSrc2);
								}
							
							}
							if (map.get("mp3_3") != null
									&& !"".equals(map.get("mp3_3"))) {
								String musicSrc3 = map.get("mp3_3");
								String musicName3=musicSrc3.substring(musicSrc3
										.lastIndexOf("/") + 1);
								if(new File(SDCardHelper.getCacheDirInSDCard()+musicName3).exists()){
									System.out.println(SDCardHelper
											.getCacheDirInSDCard()+musicName3);
									musicList.add(SDCardHelper
											.getCacheDirInSDCard()+musicName3);
								}else{
									musicList.add(musicSrc3);
								}
							
							}
							mediaPlayer.reset();
							try {
								System.out.println(musicList.get(subMusicIndex));
								mediaPlayer.setDataSource(musicList
										.get(subMusicIndex));
								// prepare blocks until the source is ready, which is why this runs
								// on a background thread.
								mediaPlayer.prepare();
								mediaPlayer.start();
								btnPlay.setText("暂停");
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								// an unreachable source leaves the player unprepared: nothing to resume
								musicList.clear();
								btnPlay.setText("播放");
							}
						
						
							// The big logo is read from the cache when saved, or else decoded
							// straight from its URL. Either way it waits in bigLogoBitmap for the
							// popup.
							String bigPicSrc = map.get("picBigSrc");
							String bigPicName=bigPicSrc.substring(bigPicSrc
									.lastIndexOf("/") + 1);
							if(new File(SDCardHelper.getCacheDirInSDCard()+bigPicName).exists()){
								System.out.println("bigPicFile is exist");
								bigLogoBitmap=BitmapFactory.decodeFile(SDCardHelper.getCacheDirInSDCard()+bigPicName);
							}else{
								try {
									bigLogoBitmap = BitmapFactory.decodeStream(new URL(map
											.get("picBigSrc")).openStream());
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// 4103 marks a row of the saved list; the online list sends 4101
							// instead so the matching adapter is highlighted.
							Message msg = new Message();
							msg.obj = map;
							msg.what = 4103;
							msg.arg1 = position;
							handler.sendMessage(msg);

						}
					}
				}).start();
			}
		});
		// Same setup as the saved-list click, with the map taken from the online adapter. The
		// cache is still checked first, so stations already saved play from disk.
		lvOnline.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {
				handler.sendEmptyMessage(4100);

				final Map<String, String> map = (Map<String, String>) parent
						.getItemAtPosition(position);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// One station at a time: a second tap waits until the first has set up the
						// shared player and musicList.
						synchronized (mediaPlayer) {

							subMusicIndex = 0;
							musicList = new ArrayList<String>();
						
							String musicSrc = map.get("mp3");
							String musicName=musicSrc.substring(musicSrc
									.lastIndexOf("/") + 1);
							if(new File(SDCardHelper.getCacheDirInSDCard()+musicName).exists()){
								System.out.println(SDCardHelper
										.getCacheDirInSDCard()+musicName);
								musicList.add(SDCardHelper
										.getCacheDirInSDCard()+musicName);
							}else{
								musicList.add(musicSrc);
							}
							if (map.get("mp3_2") != null
									&& !"".equals(map.get("mp3_2"))) {
								String musicSrc2 = map.get("mp3_2");
								String musicName2=musicSrc2.substring(musicSrc2
										.lastIndexOf("/") + 1);
								if(new File(SDCardHelper.getCacheDirInSDCard()+musicName2).exists()){
									System.out.println(SDCardHelper
											.getCacheDirInSDCard()+musicName2);
									musicList.add(SDCardHelper
											.getCacheDirInSDCard()+musicName2);
								}else{
									musicList.add(musicSrc2);
								}
							
							}
							if (map.get("mp3_3") != null
									&& !"".equals(map.get("mp3_3"))) {
								String musicSrc3 = map.get("mp3_3");
								String musicName3=musicSrc3.substring(musicSrc3
										.lastIndexOf("/") + 1);
								if(new File(SDCardHelper.getCacheDirInSDCard()+musicName3).exists()){
									System.out.println(SDCardHelper
											.getCacheDirInSDCard()+musicName3);
									musicList.add(SDCardHelper
											.getCacheDirInSDCard()+musicName3);
								}else{
									musicList.add(musicSrc3);
								}
							
							}
							mediaPlayer.reset();
							try {
								System.out.println(musicList.get(subMusicIndex));
								mediaPlayer.setDataSource(musicList
										.get(subMusicIndex));
								mediaPlayer.prepare();
								mediaPlayer.start();
								btnPlay.setText("暂停");
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								// an unreachable source leaves the player unprepared: nothing to resume
								musicList.clear();
								btnPlay.setText("播放");
							}
						
						
							String bigPicSrc = map.get("picBigSrc");
							String bigPicName=bigPicSrc.substring(bigPicSrc
									.lastIndexOf("/") + 1);
							if(new File(SDCardHelper.getCacheDirInSDCard()+bigPicName).exists()){
								System.out.println("bigPicFile is exist");
								bigLogoBitmap=BitmapFactory.decodeFile(SDCardHelper.getCacheDirInSDCard()+bigPicName);
							}else{
								try {
									bigLogoBitmap = BitmapFactory.decodeStream(new URL(map
											.get("picBigSrc")).openStream());
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							Message msg = new Message();
							msg.obj = map;
							msg.what = 4101;
							msg.arg1 = position;
							handler.sendMessage(msg);

						}
					}
				}).start();
			}
		});
		// Toggles pause and resume only when the current station has sources. After a source fails
		// to open the list is cleared, and taps do nothing until another station is chosen.
		btnPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (musicList != null && musicList.size() != 0) {
					if (mediaPlayer.isPlaying()) {
						btnPlay.setText("播放");
						mediaPlayer.pause();
					} else {
						btnPlay.setText("暂停");
						mediaPlayer.start();
					}
				}
			}
		});
		btnHide.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The hide button sits inside the popup, so popupWindow has been created by the
				// time it can be tapped.
				popupWindow.dismiss();
				popupWindowState = 0;
			}
		});
		getListPage();
	}

	/**
	 * 显示浮动的音乐播放用户窗口
	 */
	private void showMediaPlayerWindow() {
		// With no logo decoded yet, the image view keeps whatever it showed before.
		if (bigLogoBitmap != null) {
			ivLogoBig.setImageBitmap(bigLogoBitmap);
		}
		popupWindowState = 1;
		// The window drops down below the favorites button.
		popupWindow = new PopupWindow(mediaPlayerView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Making the window focusable lets it take focus, so key input goes to the popup while it
		// is open.
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(btnMyFavorite);

	}

	@Override
	protected void onDestroy() {
		AdsMogoLayout.clear(); // 释放资源
		AdsMogoLayout adsMogoLayout = (AdsMogoLayout) findViewById(R.id.admogo_layout);
		if (adsMogoLayout != null) {
			adsMogoLayout.clearThread(); // 释放资源
		}
		mediaPlayer.release();
		super.onDestroy();
	}
	/**
	 * Asks before quitting. On confirm it stops a playing player, finishes the activity and then
	 * ends the process, which also stops any background download or playback threads.
	 */
	protected void showExitDialog() { 
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this); 
        builder.setMessage("确定要退出吗?"); 
        builder.setTitle("提示"); 
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() { 
            @Override 
            public void onClick(DialogInterface dialog, int which) { 
                dialog.dismiss(); 
                if(mediaPlayer.isPlaying()){
                	mediaPlayer.stop();
                	mediaPlayer.release();
                }
                MainActivity.this.finish(); 
                android.os.Process.killProcess(android.os.Process.myPid());
            } 
        }); 
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
            @Override 
            public void onClick(DialogInterface dialog, int which) { 
                dialog.dismiss(); 
            } 
        }); 
        builder.create().show(); 
    } 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Only the first back press is consumed to open the dialog; held-key repeats fall through
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {//是否触发按键为back键 
            showExitDialog(); 
            return true; 
        } 
        return super.onKeyDown(keyCode, event); 
    }
	/**
	 * Adapter for the online page. It reads the activity's list field and stores only the
	 * highlighted position.
	 */
	class MyListAdapter extends BaseAdapter {
		/**
		 * -1 means no row is highlighted; setSelectItem sets the playing position.
		 */
		private int selectItem = -1;
		private LayoutInflater mInflater = null;

		public MyListAdapter() {
			mInflater = LayoutInflater.from(MainActivity.this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Map<String, String> map = list.get(position);
			// A fresh row is inflated on every call rather than reusing convertView, so each
			// redraw rebinds the row's listeners.
			View view = mInflater.inflate(R.layout.list_item, null);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			TextView tvName = (TextView) view.findViewById(R.id.tv_name);
			Button btnAdd = (Button) view.findViewById(R.id.btn_add_favorite);
			final ImageView ivPic = (ImageView) view.findViewById(R.id.iv_logo);
			tvTitle.setText(map.get("title"));
			tvName.setText(map.get("name"));
			final String picSmallSrc = map.get("picSmallSrc");
			final String picSmallName=picSmallSrc.substring(picSmallSrc
					.lastIndexOf("/") + 1);
			// Small logos are cached under the last path segment of their URL; a missing file is
			// downloaded first off the UI thread and then decoded from the cache on it.
			if(new File(SDCardHelper.getCacheDirInSDCard()+picSmallName).exists()){
				System.out.println("2 picBigSrc is exist");
				ivPic.setImageBitmap(BitmapFactory.decodeFile(SDCardHelper
						.getCacheDirInSDCard()+picSmallName));
			}else{
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// A null callback means no progress is reported for logo downloads.
							favoriteService.downloadFile(picSmallSrc, SDCardHelper
									.getCacheDirInSDCard(), picSmallName,null);
						} catch (ClientProtocolException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								ivPic.setImageBitmap(BitmapFactory.decodeFile(SDCardHelper
										.getCacheDirInSDCard()+picSmallName));
							}
						});
					}
				}).start();
			}
			
			final String mp3URL = map.get("mp3");
			final String mp3Name=mp3URL.substring(mp3URL
					.lastIndexOf("/") + 1);
			// Whether the station is saved is judged only by its first audio file in the cache;
			// when present, the add button is hidden.
			if(new File(SDCardHelper.getCacheDirInSDCard()+mp3Name).exists()){
				btnAdd.setVisibility(View.GONE);
			}else{
				btnAdd.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Saves a station in order: both logos under a spinner (4099, then 4097),
						// then each audio source under its own progress dialog (4098, updated by
						// 4096, closed by 4097), and finally the index update.
						new Thread(new Runnable() {

							@Override
							public void run() {
								handler.sendEmptyMessage(4099);
								//下载图片
								String bigPicSrc = map.get("picBigSrc");
								String bigPicName=bigPicSrc.substring(bigPicSrc
										.lastIndexOf("/") + 1);
								try {
									favoriteService.downloadFile(bigPicSrc, SDCardHelper
											.getCacheDirInSDCard(), bigPicName,null);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								try {
									favoriteService.downloadFile(picSmallSrc, SDCardHelper
											.getCacheDirInSDCard(), picSmallName,null);
								} catch (ClientProtocolException e1) {
									e1.printStackTrace();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								handler.sendEmptyMessage(4097);
								/*
								 * 下载音频文件
								 */
									handler.sendEmptyMessage(4098);
									try {
										
										favoriteService.downloadFile(mp3URL, SDCardHelper
												.getCacheDirInSDCard(), mp3Name,new FavoriteService.DownloadProcessCallBack() {
													
													@Override
													public void updateProcess(int percent, long bytesCount) {
														Message msg=new Message();
														msg.arg1=percent;
														msg.what=4096;
														handler.sendMessage(msg);
													}
												});
									} catch (ClientProtocolException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									handler.sendEmptyMessage(4097);
								String mp3URL2 = map.get("mp3_2");
								if (mp3URL2 != null
										&& !"".equals(mp3URL2)) {
									handler.sendEmptyMessage(4098);
									String mp3Name2=mp3URL2.substring(mp3URL2
											.lastIndexOf("/") + 1);
									try {
										
										favoriteService.downloadFile(mp3URL2, SDCardHelper
												.getCacheDirInSDCard(), mp3Name2,new FavoriteService.DownloadProcessCallBack() {
													
													@Override
													public void updateProcess(int percent, long bytesCount) {
														Message msg=new Message();
														msg.arg1=percent;
														msg.what=4096;
														handler.sendMessage(msg);
													}
												});
									} catch (ClientProtocolException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									
									handler.sendEmptyMessage(4097);
								
								}
								String mp3URL3 = map.get("mp3_3");
								if (mp3URL3 != null
										&& !"".equals(mp3URL3)) {
									handler.sendEmptyMessage(4098);
									String mp3Name3=mp3URL3.substring(mp3URL3
											.lastIndexOf("/") + 1);
									try {
										
										favoriteService.downloadFile(mp3URL3, SDCardHelper
												.getCacheDirInSDCard(), mp3Name3,new FavoriteService.DownloadProcessCallBack() {
													
													@Override
													public void updateProcess(int percent, long bytesCount) {
														Message msg=new Message();
														msg.arg1=percent;
														msg.what=4096;
														handler.sendMessage(msg);
													}
												});
									} catch (ClientProtocolException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									
									handler.sendEmptyMessage(4097);
									
								}
								
								// A spinner is shown again while index.xml is read and rewritten;
								// every path out of this thread sends 4102, which closes it.
								handler.sendEmptyMessage(4099);
								List<Map<String, String>> localList = favoriteService
										.readInfosFromXml(SDCardHelper
												.getCacheDirInSDCard()
												+ "index.xml");
								// Items are matched by their "id" value; if the station is already
								// listed in index.xml the thread returns here, leaving the file
								// unchanged after the 4102 refresh.
								for(Map<String,String> localItem:localList){
									if(localItem.get("id").equals(map.get("id"))){
										handler.sendEmptyMessage(4102);
										return;
									}
								}
								// The whole catalog map is saved, including its full logo and
								// audio URLs, which later serve as keys to the cached files.
								localList.add(map);
								favoriteService.saveInfosToXml(localList,
										SDCardHelper.getCacheDirInSDCard()
												+ "index.xml");
								
								// Invalidating the online list redraws its rows; the saved row now
								// finds its audio file and hides its add button.
								handler.sendEmptyMessage(4102);
							}
						}).start();

					}
				});
			}
			
			System.out.println("add position:" + position);
			if (position == selectItem) {
				// A black overlay at alpha 60 of 255 shades the playing row.
				view.setBackgroundColor(Color.argb(60, 0, 0, 0));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			return view;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
	}

	/**
	 * Adapter for the saved list. It keeps its own copy of the list read from index.xml and builds
	 * each row once, caching it by position.
	 */
	class MyLocalListAdapter extends BaseAdapter {
		private int selectItem = -1;
		List<Map<String, String>> list;
		private LayoutInflater mInflater = null;
		/**
		 * Rows are cached per position for the life of this adapter, so rebuilding the list means
		 * creating a new adapter.
		 */
		private Map<Integer, View> views;

		public MyLocalListAdapter(List<Map<String, String>> list) {
			this.list = list;
			mInflater = LayoutInflater.from(MainActivity.this);
			views = new HashMap<Integer, View>();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A cached row is returned as is; only its highlight is reapplied below.
			View view = views.get(position);
			if (view == null) {
				final Map<String, String> map = list.get(position);
				view = mInflater.inflate(R.layout.local_list_item, null);
				TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
				TextView tvName = (TextView) view.findViewById(R.id.tv_name);
				Button btnRemove = (Button) view
						.findViewById(R.id.btn_remove_favorite);
				final ImageView ivPic = (ImageView) view
						.findViewById(R.id.iv_logo);
				tvTitle.setText(map.get("title"));
				tvName.setText(map.get("name"));
				final String picSmallSrc = map.get("picSmallSrc");
				String picSmallName = picSmallSrc.substring(picSmallSrc
						.lastIndexOf("/") + 1);
				if (new File(SDCardHelper.getCacheDirInSDCard() + picSmallName)
						.exists()) {
					System.out.println("picSmallSrc is exist");
					ivPic.setImageBitmap(BitmapFactory
							.decodeFile(SDCardHelper.getCacheDirInSDCard()
									+ picSmallName));
				} else {
					// When the small logo is not cached, it is fetched from its URL off the UI
					// thread without being written to the cache, and shown on the UI thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								final Bitmap bitmap = BitmapFactory
										.decodeStream(new URL(
												picSmallSrc)
												.openStream());
								handler.post(new Runnable() {

									@Override
									public void run() {
										ivPic.setImageBitmap(bitmap);
									}
								});
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}).start();

				}

				// Deletes the cached audio files and both logos for this station, then rewrites
				// index.xml without it and rebuilds the list.
				btnRemove.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						String mp3URL = map.get("mp3");
						// Cache paths are derived the same way they were saved: the cache
						// directory plus the URL's last path segment.
						String mp3Path=SDCardHelper.getCacheDirInSDCard()+mp3URL.substring(mp3URL.lastIndexOf("/")+1);
						File file = new File(mp3Path);
						if(file.exists()){
							file.delete();
						}
						mp3URL = map.get("mp3_2");
						mp3Path=SDCardHelper.getCacheDirInSDCard()+mp3URL.substring(mp3URL.lastIndexOf("/")+1);
						file = new File(mp3Path);
						if(file.exists()){
							file.delete();
						}
						mp3URL = map.get("mp3_3");
						mp3Path=SDCardHelper.getCacheDirInSDCard()+mp3URL.substring(mp3URL.lastIndexOf("/")+1);
						file = new File(mp3Path);
						if(file.exists()){
							file.delete();
						}
						
						String picSrc=map.get("picBigSrc");
						String picPath=SDCardHelper.getCacheDirInSDCard()+picSrc.substring(picSrc.lastIndexOf("/")+1);
						file = new File(picPath);
						if(file.exists()){
							file.delete();
						}
						picSrc=map.get("picSmallSrc");
						picPath=SDCardHelper.getCacheDirInSDCard()+picSrc.substring(picSrc.lastIndexOf("/")+1);
						file = new File(picPath);
						if(file.exists()){
							file.delete();
						}
						
						List<Map<String,String>> localList = favoriteService
								.readInfosFromXml(SDCardHelper
										.getCacheDirInSDCard()
										+ "index.xml");
						Iterator<Map<String, String>> it = localList.iterator();
						
						
						// Every entry with the same id is removed, not only the first.
						while (it.hasNext()) {
							if (it.next().get("id")
									.equals(map.get("id"))) {
								it.remove();
							}
						}

						favoriteService.saveInfosToXml(localList,
								SDCardHelper.getCacheDirInSDCard()
										+ "index.xml");

						// A new adapter is needed because the old one's row cache would still hold
						// the removed station's view at its position.
						localAdapter = new MyLocalListAdapter(localList);
						lvLocal.setAdapter(localAdapter);
					}
				});
				// Cached here so later calls for this position return the same view with its
				// listeners already bound.
				views.put(position, view);

				System.out.println("add position:" + position);
			}

			if (position == selectItem) {
				view.setBackgroundColor(Color.argb(60, 0, 0, 0));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			return view;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
	}
}
