package com.example.android.hess_v1_r1_mx;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's document storage, which Robolectric lacks: the storage provider behind
 * the document picker (ACTION_OPEN_DOCUMENT_TREE, ACTION_OPEN_DOCUMENT). It is a small
 * DocumentsProvider over one folder of this machine, with only what the scenario browser's export
 * and import use: creating a file in the folder, and opening a file to write or read. The folder's
 * document id is "root" and a file's id is its name. The tests and the start command register it,
 * and hand back treeUri() or documentUri(name) as the picker's result.
 */
public class FolderDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.example.android.hess_v1_r1_mx.documents";
    private static final String ROOT_ID = "root";
    private static File folder;

    /** Registers the provider for AUTHORITY, serving the given folder. */
    public static void register(File storageFolder) {
        folder = storageFolder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // DocumentsProvider.attachInfo asks for these, as a system storage provider has them.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    /** What the picker returns when the user picks the folder. */
    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    /** What the picker returns when the user picks the file of this name. */
    public static Uri documentUri(String name) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        try {
            new File(folder, displayName).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return displayName;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return ROOT_ID.equals(parentDocumentId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder, documentId),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException("the app lists no roots");
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException("the app queries no document");
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) {
        throw new UnsupportedOperationException("the app lists no folder");
    }
}
