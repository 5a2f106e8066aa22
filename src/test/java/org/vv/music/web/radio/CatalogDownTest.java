/*
 * Checks how MainActivity starts when this class runs no CatalogServer, so the catalog fetch
 * fails. MainActivityTest.start waits for the worker threads to end; the online list must then be
 * empty and paging must show one page with both arrows disabled.
 */
package org.vv.music.web.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app with no catalog server to reach. */
@RunWith(RobolectricTestRunner.class)
public class CatalogDownTest {
	@Test
	public void startShowsAnEmptyPageWhenTheFetchFails() throws Exception {
		MainActivity activity = MainActivityTest.start().get();
		ListView online = activity.findViewById(R.id.lv_online);
		assertEquals(0, online.getAdapter().getCount());
		assertEquals("1 / 1", ((Button) activity.findViewById(R.id.btn_page)).getText().toString());
		assertFalse(activity.findViewById(R.id.btn_previous).isEnabled());
		assertFalse(activity.findViewById(R.id.btn_next).isEnabled());
	}
}
