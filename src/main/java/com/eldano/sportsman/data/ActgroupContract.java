/*
 * Holds the content URI for the actgroup table, which SectionProvider serves under its sections
 * authority.
 */
package com.eldano.sportsman.data;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ActgroupContract implements BaseColumns {
	
	public static final Uri contentUri = Uri.parse("content://com.sportsman.mermaidline.provider.sections/actgroup");
	
}
