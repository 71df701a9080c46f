/*
 * Stand-in for androidx.core's FileProvider, whose served class lacks the members the app calls.
 * getRootConfig reads the provider's roots from the paths XML named by its meta-data (root name to
 * a directory under the cache or files dir), removeTrailingSlash drops a trailing slash, and the
 * provider serves query (display name, size), getType and read-only openFile for files under those
 * roots.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

import unnamed.FileRootConfig;

public class FileProvider extends ContentProvider {

    public static FileRootConfig getRootConfig(Context context, String authority, int flags) {
        FileRootConfig config = new FileRootConfig(authority);
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA | flags);
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(),
                "android.support.FILE_PROVIDER_PATHS")) {
            if (xml == null) throw new IllegalArgumentException("No paths for " + authority);
            for (int type; (type = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (type != XmlPullParser.START_TAG) continue;
                // Only cache-path and files-path roots are read here; the library also accepts
                // other tags such as root-path and external-path.
                File base = "cache-path".equals(xml.getName()) ? context.getCacheDir()
                        : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
                if (base == null) continue;
                String path = xml.getAttributeValue(null, "path");
                config.roots.put(xml.getAttributeValue(null, "name"),
                        new File(base, path == null ? "" : path).getCanonicalFile());
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Bad paths for " + authority, e);
        }
        return config;
    }

    public static String removeTrailingSlash(String path) {
        return path.length() > 0 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The file a content URI names: its first segment is the root, the rest lies under it. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        FileRootConfig config = getRootConfig(getContext(), uri.getAuthority(), 0);
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        int slash = path.indexOf('/');
        File root = slash < 0 ? null : config.roots.get(path.substring(0, slash));
        try {
            File file = root == null ? null : new File(root, path.substring(slash + 1)).getCanonicalFile();
            // A path outside its root gives FileNotFoundException here, where the library throws
            // SecurityException.
            if (file != null && file.getPath().startsWith(removeTrailingSlash(root.getPath()) + "/"))
                return file;
        } catch (IOException ignored) {
        }
        throw new FileNotFoundException("Not served: " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // The projection is ignored and both columns are always returned, unlike the library,
        // which returns only the columns asked for.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("Read only: " + uri);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete always throws in this stub, whereas the library deletes the named file and
        // returns 1 or 0.
        throw new UnsupportedOperationException("No external deletes");
    }
}
