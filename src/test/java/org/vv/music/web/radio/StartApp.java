package org.vv.music.web.radio;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does here: Robolectric launches MainActivity against the catalog
 * stand-in, and the screen's first page is printed. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Without CatalogServer the page would come up empty, as CatalogDownTest shows.
	 */
	@ClassRule
	public static ExternalResource catalog = MainActivityTest.catalog();

	@Test
	public void start() throws Exception {
		MainActivity activity = MainActivityTest.start().get();
		ListView online = activity.findViewById(R.id.lv_online);
		// Everything printed is read back from the views, so it shows what the screen shows.
		StringBuilder screen = new StringBuilder("\n== " + ((TextView) activity.findViewById(R.id.tv_app_title)).getText() + " ==\n");
		for (int i = 0; i < online.getAdapter().getCount(); i++) {
			screen.append(MainActivityTest.row(online, i, R.id.tv_title)).append(" | ").append(MainActivityTest.row(online, i, R.id.tv_name)).append('\n');
		}
		// The arrow buttons print as on or off around the page label.
		screen.append("[上一页 ").append(activity.findViewById(R.id.btn_previous).isEnabled() ? "on" : "off")
				.append("] [").append(((TextView) activity.findViewById(R.id.btn_page)).getText())
				.append("] [下一页 ").append(activity.findViewById(R.id.btn_next).isEnabled() ? "on" : "off").append("]\n");
		System.out.println(screen);
	}
}
