/*
 * An abstract ContentProvider base that keeps a separate Boolean for each calling thread.
 */
package com.prisanix.noniyaibnqaym;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();
}
