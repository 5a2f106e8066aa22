/*
 * Tests FavoriteService against a temporary folder: downloading a served file to disk with step
 * reports, and writing station maps to an index XML file and reading them back. The class rule
 * starts CatalogServer once so downloadFile has files to fetch from MainActivityTest.STATION; each
 * test gets a fresh folder from the instance rule.
 */
package org.vv.music.web.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteServiceTest {
	@ClassRule
	public static ExternalResource catalog = MainActivityTest.catalog();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadFileReportsStepsAndRefusesOtherStatuses() throws Exception {
		String dir = folder.getRoot().getPath() + "/cache/";
		FavoriteService service = new FavoriteService();
		// The server has no missing.mp3 and answers 404. downloadFile returns false, yet it
		// creates the folder, since list() must not be null, and leaves no partial file behind; a
		// null listener is accepted on this path.
		assertFalse(service.downloadFile(MainActivityTest.STATION + "missing.mp3", dir, "missing.mp3", null));
		assertEquals(0, new File(dir).list().length);

		File source = new File("stubs/catalog/s1a.mp3");
		List<long[]> steps = new ArrayList<long[]>();
		assertTrue(service.downloadFile(MainActivityTest.STATION + "s1a.mp3", dir, "s1a.mp3",
				(percent, bytesCount) -> steps.add(new long[] { percent, bytesCount })));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(dir + "s1a.mp3").toPath()));
		assertTrue(steps.size() > 1);
		// In call i, counting from 0, the first reported value must be i + 1. The byte count must
		// grow on every call and never exceed the served file's length.
		for (int i = 0; i < steps.size(); i++) {
			assertEquals(i + 1, steps.get(i)[0]);
			assertTrue(i == 0 || steps.get(i)[1] > steps.get(i - 1)[1]);
			assertTrue(steps.get(i)[1] <= source.length());
		}
	}

	@Test
	public void indexReadsBackWhatWasSaved() {
		FavoriteService service = new FavoriteService();
		String index = folder.getRoot().getPath() + "/index.xml";
		// Reading an index file that does not exist yields an empty list, not an exception.
		assertEquals(0, service.readInfosFromXml(index).size());
		List<Map<String, String>> favorites = new ArrayList<Map<String, String>>();
		for (String id : new String[] { "1", "2" }) {
			Map<String, String> station = new HashMap<String, String>();
			for (String key : new String[] { "title", "name", "picBigSrc", "picSmallSrc", "mp3", "mp3_2", "mp3_3", "weibo" }) {
				// Each value holds the XML special characters < & " ' so the round trip checks
				// that they are escaped and read back intact.
				station.put(key, key + " " + id + " <&\"'>");
			}
			station.put("id", id);
			// An empty value must come back as the key with an empty value, because map equality
			// requires the key to be present.
			station.put("mp3_3", "");
			favorites.add(station);
		}
		service.saveInfosToXml(favorites, index);
		// Map and list equality require the same order of stations and every key and value to
		// match.
		assertEquals(favorites, service.readInfosFromXml(index));
	}
}
