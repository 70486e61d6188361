/*
 * Serves the token pair stored by TokenProviderPlugin to other apps as a read-only content
 * provider. onCreate runs init, which builds the URI matcher and opens the same private
 * preferences file the plugin writes. query accepts only the pianoId path, decrypts both stored
 * values with Crypto and the shared secret, and returns them as one cursor row. Insert, update and
 * delete throw.
 */
package com.alrotia.plugins.klzs.tokenprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TokenContentProvider extends ContentProvider {
    private static final String PROVIDER_AUTHORITY = "at.ralnelio.tabletapp.tokenprovider";
    private static final int MATCH_PIANO_ID = 1;
    private UriMatcher matcher;
    private SharedPreferences sharedPref;

    /**
     * Serves two purposes: it lists the columns a projection may request, and it is the default
     * column set when the projection is null or names none of them.
     */
    private static List<String> supportedColumns = Arrays.asList("access_token", "refresh_token");

    /**
     * Is called when content provider requires initialization
     * @param context The context to use for intitialization
     */
    private void init(Context context) {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(PROVIDER_AUTHORITY, "pianoId", MATCH_PIANO_ID);

        sharedPref = context.getSharedPreferences(TokenProviderPlugin.STORAGE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        // The null check means init runs only once per provider instance.
        if (null == matcher) init(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd" + "." + PROVIDER_AUTHORITY+'.'+"pianoId";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int id = matcher.match(uri);

        // UriMatcher.NO_MATCH is -1, so an unmatched URI fails here before the preferences are
        // read.
        if (id < 0) throw new IllegalArgumentException("Unsupported uri "+uri);

        // Unknown names are dropped, not rejected. For example, {"refresh_token", "foo"} gives the
        // single column refresh_token, while {"foo"} or null gives both columns.
        List<String> targetColumns = new ArrayList<>();
        if (projection != null) {
            for (String column : projection) {
                if (supportedColumns.contains(column)) targetColumns.add(column);
            }
        }
        if (targetColumns.isEmpty()) targetColumns.addAll(supportedColumns);

        final String accessToken = getToken(TokenProviderPlugin.ACCESS_TOKEN_PREF_NAME);
        final String refreshToken = getToken(TokenProviderPlugin.REFRESH_TOKEN_PREF_NAME);
        final MatrixCursor matrixCursor = new MatrixCursor(targetColumns.toArray(new String[0]));

        switch (id) {
            case MATCH_PIANO_ID:
                // RowBuilder.add(column, value) does nothing for a column the cursor lacks, so
                // both values can be added even when the projection narrowed the columns.
                final MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                rowBuilder.add("access_token", accessToken);
                rowBuilder.add("refresh_token", refreshToken);
                break;

            default:
                throw new IllegalArgumentException("Unsupported uri "+uri);
        }

        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    private String getToken(String name) {
        // The sentinel default marks an absent key. The method returns null in that case and also
        // when decryption fails; the failure is only logged, so query still returns a row.
        final String tokenAsString  = sharedPref.getString(name, TokenProviderPlugin.NULL_STR_VALUE);
        String decryptedToken = null;
        if (!tokenAsString.equals(TokenProviderPlugin.NULL_STR_VALUE)) {
            try {
                decryptedToken = Crypto.decrypt(tokenAsString, TokenProviderPlugin.STORAGE_SECRET);
            } catch (Exception e) {
                Log.e(TokenProviderPlugin.TAG_NAME, "Could not decode token", e);
            }
        }
        return decryptedToken;
    }
}
