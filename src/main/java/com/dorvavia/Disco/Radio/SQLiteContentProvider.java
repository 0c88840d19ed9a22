/*
 * Abstract ContentProvider base holding a per-thread Boolean transaction flag.
 */
package com.dorvavia.Disco.Radio;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
