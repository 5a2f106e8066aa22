package org.vv.music.web.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.vv.business.SDCardHelper;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static CatalogServer server;

	@BeforeClass
	public static void startCatalog() throws IOException {
		server = new CatalogServer(new File("stubs/catalog/stations.tsv"));
	}

	@AfterClass
	public static void stopCatalog() {
		server.stop();
	}

	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsFirstPage() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView online = activity.findViewById(R.id.lv_online);
		assertTrue(new File(SDCardHelper.getCacheDirInSDCard() + "pic1.png").isFile());
		assertEquals(8, online.getAdapter().getCount());
		assertEquals("晨间音乐", row(online, 0, R.id.tv_title));
		assertEquals("电台八", row(online, 7, R.id.tv_name));
		assertEquals("1 / 2", ((Button) activity.findViewById(R.id.btn_page)).getText().toString());
		assertFalse(activity.findViewById(R.id.btn_previous).isEnabled());
		assertTrue(activity.findViewById(R.id.btn_next).isEnabled());
	}
}
