/*
 * Abstract content provider base that keeps a Boolean flag per thread.
 */
package com.mivorio.dev628627.app651385;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
