/*
 * Exercises the sections content provider end to end through the application's ContentResolver on
 * Robolectric. Each test inserts, queries, updates or deletes rows through the two contract URIs,
 * then checks the returned counts and URIs and the stored column values. setUp registers one
 * observer for the whole authority before every test, and the bulk, batch and rollback tests
 * compare the URIs it records in heard against the exact list they expect.
 */
package com.eldano.sportsman.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs each job as a caller does: through the application's ContentResolver, which reaches the
 * SectionProvider that the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionProviderTest {

	private static final String AUTHORITY = "com.sportsman.mermaidline.provider.sections";

	private ContentResolver resolver;
	private final List<Uri> heard = new ArrayList<Uri>();

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// True also delivers changes to descendant URIs such as the table and item paths.
		resolver.registerContentObserver(Uri.parse("content://" + AUTHORITY), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				heard.add(uri);
			}
		});
	}

	/**
	 * Arguments must come in key/value pairs; values("id","1","gid","a") yields id=1 and gid=a.
	 */
	private static ContentValues values(String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/**
	 * Collects one column from every returned row in cursor order; the cursor is closed even when
	 * reading throws.
	 */
	private List<String> column(Uri uri, String column, String sortOrder) {
		List<String> values = new ArrayList<String>();
		try (Cursor cursor = resolver.query(uri, null, null, null, sortOrder)) {
			while (cursor.moveToNext()) {
				values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
			}
		}
		return values;
	}

	@Test
	public void insertStoresRowOrUpdatesTheOneWithTheSameKey() {
		// Sections rows are keyed by id together with gid: repeating id 1 with gid a returns the
		// same URI, while gid b makes a second row.
		Uri first = resolver.insert(SectionsContract.contentUri, values("id", "1", "gid", "a"));
		assertEquals(first, resolver.insert(SectionsContract.contentUri, values("id", "1", "gid", "a")));
		Uri otherGroup = resolver.insert(SectionsContract.contentUri, values("id", "1", "gid", "b"));
		assertNotEquals(first, otherGroup);
		assertEquals(List.of("a", "b"), column(SectionsContract.contentUri, "gid", null));

		// Actgroup rows are keyed by id alone, so the second insert with id 7 returns the same URI
		// and replaces run with swim.
		Uri group = resolver.insert(ActgroupContract.contentUri, values("id", "7", "category", "run"));
		assertEquals(group, resolver.insert(ActgroupContract.contentUri, values("id", "7", "category", "swim")));
		assertEquals(List.of("swim"), column(group, "category", null));
	}

	@Test
	public void queryReadsTablesAndRowsAndGetTypeNamesThem() {
		Uri first = resolver.insert(SectionsContract.contentUri, values("id", "10", "gid", "g"));
		Uri second = resolver.insert(SectionsContract.contentUri, values("id", "11", "gid", "g"));
		assertEquals(List.of("10", "11"), column(SectionsContract.contentUri, "id", null));
		// The sort order is passed through to the query, so _id DESC reverses insertion order.
		assertEquals(List.of("11", "10"), column(SectionsContract.contentUri, "id", "_id DESC"));
		assertEquals(List.of("11"), column(second, "id", null));
		assertEquals(List.of("10"), column(first, "id", null));

		// Table URIs map to the dir type and item URIs to the item type, each ending in the table
		// name.
		assertEquals("vnd.sportsman.mermaidline.cursor.dir/sections", resolver.getType(SectionsContract.contentUri));
		assertEquals("vnd.sportsman.mermaidline.cursor.item/sections", resolver.getType(first));
		assertEquals("vnd.sportsman.mermaidline.cursor.dir/actgroup", resolver.getType(ActgroupContract.contentUri));
		assertEquals("vnd.sportsman.mermaidline.cursor.item/actgroup",
				resolver.getType(ContentUris.withAppendedId(ActgroupContract.contentUri, 3)));
	}

	@Test
	public void updateAndDeleteReturnTheirCounts() {
		Uri first = resolver.insert(ActgroupContract.contentUri, values("id", "1", "category", "x"));
		resolver.insert(ActgroupContract.contentUri, values("id", "2", "category", "x"));
		Uri section = resolver.insert(SectionsContract.contentUri, values("id", "1", "gid", "a"));

		// Both rows match category x, so the table update counts 2; the item update then touches
		// only the first row.
		assertEquals(2, resolver.update(ActgroupContract.contentUri, values("category", "y"), "category=?", new String[]{"x"}));
		assertEquals(1, resolver.update(first, values("category", "z"), null, null));
		assertEquals(List.of("z", "y"), column(ActgroupContract.contentUri, "category", null));

		// On an item URI the caller's whole selection is ANDed onto the _id.
		assertEquals(0, resolver.update(first, values("category", "q"), "category=? OR category=?", new String[]{"w", "y"}));
		// Row first now holds z and the other row holds y, so category=y joined with first's _id
		// matches nothing.
		assertEquals(0, resolver.delete(first, "category=?", new String[]{"y"}));
		// Had the OR not been grouped, the y row would have matched the update above; here z
		// matches first, so exactly one row is deleted.
		assertEquals(1, resolver.delete(first, "category=? OR category=?", new String[]{"z", "y"}));
		// Only the id 2 row is left in actgroup, and the section row is removed by its item URI,
		// which leaves the table empty.
		assertEquals(1, resolver.delete(ActgroupContract.contentUri, null, null));
		assertEquals(1, resolver.delete(section, null, null));
		assertEquals(List.of(), column(SectionsContract.contentUri, "id", null));
	}

	@Test
	public void bulkInsertSkipsBadRowsCommitsTheRestAndNotifiesOnce() {
		// The middle row lacks gid and is skipped rather than failing the call, so ids 1 and 3 are
		// stored and the count is 2.
		ContentValues[] rows = {values("id", "1", "gid", "a"), values("id", "2"), values("id", "3", "gid", "a")};
		assertEquals(2, resolver.bulkInsert(SectionsContract.contentUri, rows));
		assertEquals(List.of("1", "3"), column(SectionsContract.contentUri, "id", null));
		// The whole bulk insert yields one notification on the table URI, not one per row.
		assertEquals(List.of(SectionsContract.contentUri), heard);

		// An empty array stores nothing and sends no further notification.
		assertEquals(0, resolver.bulkInsert(SectionsContract.contentUri, new ContentValues[0]));
		assertEquals(1, heard.size());
	}

	@Test
	public void applyBatchCommitsAndNotifiesEachInsertAndCountedOperation() throws Exception {
		Uri group = resolver.insert(ActgroupContract.contentUri, values("id", "1", "category", "x"));
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// The batch holds an insert, an update by item URI and a delete that matches no row, all
		// under one authority.
		batch.add(ContentProviderOperation.newInsert(SectionsContract.contentUri).withValues(values("id", "5", "gid", "a")).build());
		batch.add(ContentProviderOperation.newUpdate(group).withValue("category", "y").build());
		batch.add(ContentProviderOperation.newDelete(SectionsContract.contentUri).withSelection("id=?", new String[]{"9"}).build());

		assertEquals(3, resolver.applyBatch(AUTHORITY, batch).length);
		assertEquals(List.of("5"), column(SectionsContract.contentUri, "id", null));
		assertEquals(List.of("y"), column(group, "category", null));
		// The delete's count is 0, so only the insert and the update are heard.
		assertEquals(List.of(SectionsContract.contentUri, group), heard);
	}

	@Test
	public void insertWithoutKeyStoresNothingAndLogsTheError() {
		// Each insert lacks part of its key, since sections needs id and gid and actgroup needs
		// id. Each returns null and writes one error under the Sportsman tag.
		assertNull(resolver.insert(SectionsContract.contentUri, values("id", "1")));
		assertNull(resolver.insert(ActgroupContract.contentUri, values("category", "x")));

		assertEquals(List.of(), column(SectionsContract.contentUri, "id", null));
		assertEquals(List.of(), column(ActgroupContract.contentUri, "id", null));
		assertEquals(2, ShadowLog.getLogsForTag("Sportsman").size());
	}

	@Test
	public void unservedUriIsRefused() {
		// Same authority but an unknown path; every call on it throws instead of returning 0 or
		// null.
		Uri other = Uri.parse("content://" + AUTHORITY + "/plan");
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(other));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(other, values("id", "1"), null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
	}

	@Test
	public void failingOperationRollsBackTheWholeBatch() {
		// As in the batch test, a plain insert is expected to leave heard empty, so any URI heard
		// here would come from the batch.
		resolver.insert(SectionsContract.contentUri, values("id", "1", "gid", "a"));
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// The unfiltered delete runs first; the actgroup insert without id then fails, so the
		// delete must be undone and its notification dropped.
		batch.add(ContentProviderOperation.newDelete(SectionsContract.contentUri).build());
		batch.add(ContentProviderOperation.newInsert(ActgroupContract.contentUri).withValue("category", "x").build());
		assertThrows(OperationApplicationException.class, () -> resolver.applyBatch(AUTHORITY, batch));
		assertEquals(List.of("1"), column(SectionsContract.contentUri, "id", null));
		assertTrue(heard.isEmpty());
	}
}
