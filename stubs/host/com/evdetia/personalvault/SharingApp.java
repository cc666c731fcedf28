/*
 * Stand-in for another app that shares files: a content provider under its own authority that
 * serves the local files it is given, each with its MIME type and display name.
 */
package com.evdetia.personalvault;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class SharingApp extends ContentProvider {
  public static final String AUTHORITY = "org.example.sharing.files";
  private final List<File> files = new ArrayList<>();
  private final List<String> types = new ArrayList<>();

  /** Serves that file (which need not exist) as that type; returns its content URI. */
  public synchronized Uri serve(File file, String type) {
    files.add(file);
    types.add(type);
    return Uri.parse("content://" + AUTHORITY + "/" + (files.size() - 1));
  }

  private synchronized File file(Uri uri) {
    return files.get(Integer.parseInt(uri.getLastPathSegment()));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized String getType(Uri uri) {
    return types.get(Integer.parseInt(uri.getLastPathSegment()));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
    cursor.addRow(new Object[] {file(uri).getName()});
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
