/*
 * Holds the content URI for category data, under a category provider authority.
 */
package com.eldano.sportsman.data;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CategoryContract implements BaseColumns {
	
	public static final Uri contentUri = Uri.parse("content://com.sportsman.mermaidline.provider.category/category");
	
}
