/*
 * Exposes a read-only, single-row cursor that reports multi-app settings from the shared
 * SelreRenConfig fields to other apps querying a URI that ends in multiApp. Any other query URI
 * returns null, and inserts, deletes and updates do nothing. The cursor ignores the column index,
 * so each getter type maps to exactly one config value. Callers therefore pick a value by the
 * getter they call, not by the column.
 */
package com.selreren.ws.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;

import com.selreren.ws.utils.SelreRenConfig;

import java.util.List;
import java.util.Map;

public class CatProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Matches on the URI string suffix only, so neither the authority nor the path prefix is
        // checked.
        if (uri.toString().endsWith("multiApp")) {
            return new MyCursor();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Reads config values on each getter call, so an existing cursor reflects changes made after
     * it was created.
     */
    class MyCursor extends AbstractCursor {
        List<Map<String, Object>> list;

        public MyCursor() {
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public String[] getColumnNames() {
            return new String[]{"multiAppState", "multiAppPackageName"};
        }

        @Override
        public String getString(int column) {
            return SelreRenConfig.hostPackageName;
        }

        @Override
        public int getInt(int column) {
            return SelreRenConfig.supportMultiApp? 1: 0;
        }

        @Override
        public long getLong(int column) {
            return SelreRenConfig.multiwindowsEndtime;
        }

        @Override
        public short getShort(int column) {
            return 0;
        }

        @Override
        public float getFloat(int column) {
            return 0;
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public boolean isNull(int column) {
            return false;
        }
    }
}
