/*
 * Exposes the app's own installed APK file through a content URI, read-only, whatever the URI
 * says. query reports a fixed display name and the file's current size, getType gives the APK MIME
 * type, and openFile opens the package code file for reading. insert, delete and update throw.
 */
package com.nordaren.hinarios;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Content provider que entrega o próprio APK, só para leitura.
 */
public class ApkProvider extends ContentProvider {
    static final String NOME = "Reforma-Angola-Hinario.apk";

    private File apk() {
        // Path of the installed package file, looked up on every call.
        return new File(getContext().getPackageCodePath());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A null projection means both name and size; requested columns other than these two stay
        // null in the single row returned.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(projection);
        Object[] linha = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) linha[i] = NOME;
            else if (OpenableColumns.SIZE.equals(projection[i])) linha[i] = apk().length();
        }
        c.addRow(linha);
        return c;
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and the file always opens read-only.
        return ParcelFileDescriptor.open(apk(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
