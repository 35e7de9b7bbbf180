package com.alvonor.touchPTT;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The folder that the system's folder picker hands to ImportActivty: a documents provider over one
 * directory, answering the document calls the way Robolectric passes them (old query form, call()).
 */
public class DirDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "com.alvonor.touchPTT.test.documents";
    static File dir;

    /** registers the provider over d and returns the tree URI of d */
    static Uri tree(File d) {
        dir = d;
        d.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = DirDocumentsProvider.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        Robolectric.buildContentProvider(DirDocumentsProvider.class).create(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ".");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static void row(MatrixCursor c, String id) {
        File f = new File(dir, id);
        MatrixCursor.RowBuilder r = c.newRow();
        r.add(Document.COLUMN_DOCUMENT_ID, id);
        r.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        r.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        r.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
        String id = uri.getPathSegments().get(3);
        if (uri.getPathSegments().size() > 4) {
            for (String name : new File(dir, id).list()) row(c, id + "/" + name);
        } else if (new File(dir, id).exists()) {
            row(c, id);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** createDocument, renameDocument, deleteDocument */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(uri);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        Bundle out = new Bundle();
        try {
            if (method.equals(DocumentsContract.METHOD_CREATE_DOCUMENT)) {
                new File(dir, id + "/" + name).createNewFile();
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id + "/" + name));
            } else if (method.equals(DocumentsContract.METHOD_RENAME_DOCUMENT)) {
                String to = new File(id).getParent() + "/" + name;
                new File(dir, id).renameTo(new File(dir, to));
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, to));
            } else if (method.equals(DocumentsContract.METHOD_DELETE_DOCUMENT)) {
                new File(dir, id).delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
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
}
