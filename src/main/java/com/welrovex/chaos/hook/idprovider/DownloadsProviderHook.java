/*
 * Wraps the downloads provider so that each plugin package sees and reports only its own
 * downloads. Every method hook here extends CallerUriHook, which records the caller's package per
 * thread, puts getProcessName() in place of the package argument, rewrites all_downloads URIs to
 * my_downloads, and then calls the subclass's handleCall. InsertHook records each new download and
 * its caller in DownloadInfoManager. QueryHook reloads those records when their version grows and
 * copies result cursors without the rows owned by another package. Insert, update and delete
 * outcomes also go to the caller's ResultCallback from the static callbacks map.
 */
package com.welrovex.chaos.hook.idprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.welrovex.chaos.cache.util.StringUtils;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.jni.CNative;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadsProviderHook extends DefaultProviderHook {
    /**
     * Keyed by caller package. getCallback returns null for a package with no entry; its inserts
     * are then recorded all the same, and nothing is reported.
     */
    private static ArrayMap<String, ResultCallback> callbacks = new ArrayMap<>();

    public DownloadsProviderHook(IInterface mBase, String name) {
        super(mBase, name);
    }

    /**
     * Each entry that does not parse, including a null one, stays 0 instead of failing the array,
     * so ["7", "x"] gives [7, 0]. A null array gives null, and an empty array gives an empty
     * array.
     */
    public static long[] parseLongs(String[] ids) {
        if(ids != null) {
            int len = ids.length;
            long[] longs = new long[len];
            for(int i = 0; i < len; i++) {
                try {
                    longs[i] = Long.parseLong(ids[i]);
                }catch (Throwable e) {
                    continue;
                }
            }
            return longs;
        }
        return null;
    }

    // Points the notification at the host package and redirects file URIs.
    public static ContentValues sanitizeValues(ContentValues values) {
        try {
            // Works on a copy so the ContentValues passed in keeps its contents. The loop reads
            // the original and writes only the copy.
            ContentValues cv = new ContentValues(values);
            // The key is replaced only when present and is never added.
            if(cv.containsKey("notificationpackage")) {
                cv.put("notificationpackage", CRuntime.packageName);
            }
            for (Map.Entry<String, Object> e : values.valueSet()) {
                String key = e.getKey();
                Object o = e.getValue();
                if (o != null && o instanceof String) {
                    String val = (String) o;
                    // Any string starting with "file" is parsed as a URI, but redirectFileUri
                    // changes only those whose scheme is file. A value such as "filename.txt"
                    // parses with no scheme and is written back unchanged.
                    if (val.startsWith("file")) {
                        Uri uri = Uri.parse(val);
                        val = redirectFileUri(uri).toString();
                        cv.put(key, val);
                    }
                }
            }
            return cv;
        } catch (Exception e) {
            // On any failure the original values are returned, so none of the rewrites apply.
            e.printStackTrace();
            return values;
        }
    }

    public static ResultCallback getCallback(String pkg) {
        return callbacks.get(pkg);
    }

    /**
     * Runs the path through CNative.getRedirectedPath and builds a new file URI only when the path
     * changed. Non-file URIs, a null path or an unchanged path return the input as given.
     */
    private static Uri redirectFileUri(Uri uri) {
        if(uri != null && "file".equals(uri.getScheme())) {
            String path = uri.getPath();
            if(path == null) return uri;
            String target = CNative.getRedirectedPath(path);
            if(!TextUtils.equals(path, target)) {
                uri = Uri.fromFile(new File(target));
            }
        }
        return uri;
    }

    @Override
    public void registerHooks() {
        super.registerHooks();
        // Only R is special-cased: there the URI sits one place later, so the hooks get different
        // indexes. Every other level, older or newer, takes the second set.
        if(CRuntime.sdkInt == Build.VERSION_CODES.R) {
            putHook("insert", new InsertHook(0, 2, 3, 4));
        }else {
            putHook("insert", new InsertHook(0, 1, 2, 3));
        }

        if(CRuntime.sdkInt == Build.VERSION_CODES.R) {
            putHook("bulkInsert", new BulkInsertHook(0, 2, 3, 4));
        }else {
            putHook("bulkInsert", new BulkInsertHook(0, 1, 2, 3));
        }

        if(CRuntime.sdkInt == Build.VERSION_CODES.R) {
            // UpdateHook's parameters are package, values, minArgs, uri and selectionArgs. On R
            // that means values at 3, URI at 2, selection args at 5, and at least 6 arguments.
            putHook("update", new UpdateHook(0, 3, 6, 2, 5));
        }else {
            putHook("update", new UpdateHook(0, 2, 5, 1, 4));
        }

        if(CRuntime.sdkInt == Build.VERSION_CODES.R) {
            // DeleteHook takes minArgs second. Both forms need 4 arguments and read selection args
            // at 3; only the URI index moves, from 1 to 2.
            putHook("delete", new DeleteHook(0, 4, 2, 3));
        }else {
            putHook("delete", new DeleteHook(0, 4, 1, 3));
        }

        // These entries are the same on every platform level. getType has no package argument, so
        // -1 makes the caller come from getPluginPackage.
        methodHooks.put("query", new QueryHook(0, 1, 5, 3, 4));
        // CallerUriHook's parameters are package, URI and minimum argument count.
        methodHooks.put("openFile", new CallerUriHook(0, 1, 3));
        methodHooks.put("openAssetFile", new CallerUriHook(0, 1, 3));
        methodHooks.put("openTypedAssetFile", new CallerUriHook(0, 1, 4));
        methodHooks.put("canonicalize", new CallerUriHook(0, 1, 2));
        methodHooks.put("uncanonicalize", new CallerUriHook(0, 1, 2));
        // With a minimum of 1, getType is handled whenever its URI argument is present.
        methodHooks.put("getType", new CallerUriHook(-1, 0, 1));
    }

    /**
     * Registered with package 0, URI 1, minimum 5, selection at 3 and selection args at 4.
     */
    private static class QueryHook extends CallerUriHook {
        /**
         * Set by handleCall and read by filterCursor on the same thread, carrying each call's
         * selection from before the provider call to after it.
         */
        ThreadLocal<QueryArgs> currentQuery = new ThreadLocal<>();
        /**
         * Snapshot of the recorded downloads by id. isBypassed replaces it as a whole, and
         * filterCursor reads it under the map's lock.
         */
        Map<Long, com.welrovex.chaos.parcel.DownloadInfo> notificationsById = new HashMap<>();
        /**
         * Version last returned by DownloadInfoManager; it starts at 0, so the first query loads
         * from that version.
         */
        int lastVersion = 0;
        int selectionIndex;
        int selectionArgsIndex;
        public QueryHook(int packageNo, int uriNo, int minArgs, int selectionNo, int selectionArgsNo) {
            super(packageNo, uriNo, minArgs);
            this.selectionIndex = selectionNo;
            this.selectionArgsIndex = selectionArgsNo;
        }

        @Override
        public boolean handleCall(Object proxy, Method method, Object[] args, String pkg) {
            // Records the selection for filterCursor. From O on it comes in the query-args bundle
            // at the selection's index.
            QueryArgs query = new QueryArgs();
            // A Bundle in the selection slot supplies both the selection and its arguments.
            // Otherwise a String there and a String[] at selectionArgsIndex are used.
            if(args[selectionIndex] instanceof Bundle) {
                query.selection = ((Bundle) args[selectionIndex]).getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
                query.selectionArgs = ((Bundle) args[selectionIndex]).getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
            }
            if(args[selectionIndex] instanceof String) query.selection = (String) args[selectionIndex];
            if(args[selectionArgsIndex] instanceof String[]) query.selectionArgs = (String[]) args[selectionArgsIndex];
            // Stored before the provider call so that transformResult on this thread filters with
            // this call's selection.
            currentQuery.set(query);
            return super.handleCall(proxy, method, args, pkg);
        }

        @Override
        public Object transformResult(Object proxy, Method method, Object[] args, Object result) {
            if(result instanceof Cursor) {
                // Results that are not cursors, null included, pass through unchanged.
                result = filterCursor((Cursor)result);
            }
            // The filtered cursor is what the caller receives, whatever the superclass returns.
            super.transformResult(proxy, method, args, result);
            return result;
        }

        // Copies the rows into a new cursor, dropping downloads that belong to another caller.
        private Cursor filterCursor(Cursor result) {
            // Both values come from ThreadLocals set earlier on this thread. If either is missing,
            // the cursor is returned unfiltered.
            QueryArgs query = currentQuery.get();
            String pkg = callerPackage.get();
            if(query == null || pkg == null) return result;
            String notifyClass = null;
            if(!TextUtils.isEmpty(query.selection)) {
                // Only a selection equal to "notificationclass=?" once spaces are removed narrows
                // rows by class. For example "notificationclass = ?" with args ["com.a.Rcv"] sets
                // notifyClass to "com.a.Rcv"; any other selection filters by package only.
                if(TextUtils.equals("notificationclass=?", query.selection.replaceAll(" ", ""))) {
                    if(query.selectionArgs != null && query.selectionArgs.length > 0) {
                        notifyClass = query.selectionArgs[0];
                    }
                }
            }
            int count = result.getCount();
            // An empty cursor is returned as is, without a copy.
            if(count <= 0) return result;
            int clnCount = result.getColumnCount();
            List<String> columns = new ArrayList<>();
            int _idIndex = -1;
            for(int i = 0; i < clnCount; i++) {
                String cln = result.getColumnName(i);
                if(TextUtils.equals("_id", cln)) { _idIndex = i; }
                columns.add(cln);
            }
            // Without an _id column, rows cannot be matched to recorded downloads, so no filtering
            // happens.
            if(_idIndex < 0) return result;
            // Refreshes the records before rows are checked, so downloads inserted since the last
            // query are counted.
            isBypassed();
            // count is only the starting capacity. The source cursor becomes the delegate, so
            // closing the copy also closes it.
            MatrixCursor wrap = new WrappedCursor(
                    columns.toArray(new String[columns.size()]), count, result);
            while(result.moveToNext()) {
                long id = result.getLong(_idIndex);
                com.welrovex.chaos.parcel.DownloadInfo info;
                synchronized(notificationsById) {
                    info = notificationsById.get(id);
                }
                // Rows with no record pass through. A recorded row is dropped when its package
                // differs from the caller's or, when a class was asked for, when its
                // notificationClass differs. For example, id 12 recorded for "a" is hidden from
                // caller "b".
                if(info != null) {
                    if(!TextUtils.equals(info.packageName, pkg)
                            || (!TextUtils.isEmpty(notifyClass) && !TextUtils.equals(info.notificationClass, notifyClass))) {
                        continue;
                    }
                }
                MatrixCursor.RowBuilder builder = wrap.newRow();
                for(int clnIdx = 0; clnIdx < columns.size(); clnIdx++) {
                    // Each cell is copied by its own runtime type; the switch covers the five
                    // Cursor field types.
                    int type = result.getType(clnIdx);
                    switch (type) {
                        case Cursor.FIELD_TYPE_BLOB:
                            builder.add(result.getBlob(clnIdx));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            builder.add(result.getFloat(clnIdx));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            builder.add(result.getLong(clnIdx));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            builder.add(result.getString(clnIdx));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            builder.add(null);
                            break;
                    }
                }
            }

            // Both cursors are rewound to before the first row, so the caller starts reading from
            // the top.
            result.moveToPosition(-1);
            wrap.moveToPosition(-1);
            return wrap;
        }

        // Reloads the known downloads when their version has moved on.
        private void isBypassed() {
            ArrayList<com.welrovex.chaos.parcel.DownloadInfo> list = new ArrayList<>();
            // queryDownloadInfos is given the last seen version and fills list. The map is rebuilt
            // only when the returned version is higher, so an equal or lower one keeps the old
            // map.
            int version = com.welrovex.chaos.app.proxy.DownloadInfoManager.get().queryDownloadInfos(lastVersion, list);
            if(version > lastVersion) {
                Map<Long, com.welrovex.chaos.parcel.DownloadInfo> byId = new HashMap<>();
                for(com.welrovex.chaos.parcel.DownloadInfo n : list) {
                    // If an id appears twice, the later entry in the list wins.
                    byId.put(n.id, n);
                }
                this.notificationsById = byId;
            }
            // Stored even when lower than before, so the next call asks from this value.
            this.lastVersion = version;
        }

        /**
         * Synchronized on the hook, so queries through it run one at a time. An Exception becomes
         * a null result instead of reaching the caller, while Errors still propagate.
         */
        @Override
        public synchronized Object invokeHook(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                return super.invokeHook(proxy, method, args);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * MatrixCursor holding the copied rows that also owns the source cursor. Closing it closes
     * both, and observers added to it are also added to the source, so the provider's change
     * notifications reach the caller.
     */
    private static class WrappedCursor extends MatrixCursor {
        Cursor delegate;
        public WrappedCursor(String[] columnNames, int initialCapacity) {
            super(columnNames, initialCapacity);
        }

        public WrappedCursor(String[] columnNames, int initialCapacity, Cursor delegate) {
            this(columnNames, initialCapacity);
            this.delegate = delegate;
        }

        @Override
        public void close() {
            super.close();
            if(delegate != null) {
                delegate.close();
                // Clearing the reference stops a second close from closing the source again.
                delegate = null;
            }
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            super.registerContentObserver(observer);
            if(delegate != null) {
                delegate.registerContentObserver(observer);
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            if(delegate != null) {
                delegate.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            super.unregisterContentObserver(observer);
            if(delegate != null) {
                delegate.unregisterContentObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if(delegate != null) {
                delegate.unregisterDataSetObserver(observer);
            }
        }
    }
    /**
     * Selection and its arguments as seen in one query call.
     */
    private static class QueryArgs {
        public String selection;
        public String[] selectionArgs;
    }

    /**
     * Parameters are package, minArgs, URI and selection args, unlike the order in the other
     * hooks.
     */
    private static class DeleteHook extends CallerUriHook {
        int selectionArgsIndex;
        public DeleteHook(int packageIndex, int minArgs, int uriIndex, int selectionArgsIndex) {
            super(packageIndex, uriIndex, minArgs);
            this.selectionArgsIndex = selectionArgsIndex;
        }

        @Override
        public Object transformResult(Object proxy, Method method, Object[] args, Object result) {
            if(result instanceof Integer) {
                // Reports only when the call had at least the minimum number of arguments and
                // deleted one or more rows.
                if(args != null && args.length >= super.minArgCount) {
                    int count = (Integer)result;
                    if(count > 0) {
                        String pkg = super.callerPackage.get();
                        if(pkg != null && args[uriIndex] instanceof Uri) {
                            Uri uri = (Uri)args[uriIndex];
                            // Without a callback for the caller, nothing is reported.
                            ResultCallback callback = getCallback(pkg);
                            if(callback != null) {
                                String lastSegment = uri.getLastPathSegment();
                                try {
                                    // A numeric last segment above 0 reports that one id, and 0 or
                                    // less falls back to the ids in the selection args, as does a
                                    // non-numeric segment such as the base URI's, read as 0.
                                    long id = parseLongs(new String[]{lastSegment})[0];
                                    if(id > 0) {
                                        callback.onDeleted(id);
                                    } else if(selectionArgsIndex > 0) {
                                        Object argv = args[selectionArgsIndex];
                                        if(argv instanceof String[]) {
                                            long[] ids = parseLongs((String[]) argv);
                                            if(ids != null && ids.length > 0) {
                                                callback.onDeleted(ids);
                                            }
                                        }
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            super.transformResult(proxy, method, args, result);
            return result;
        }

        @Override
        public boolean handleCall(Object proxy, Method method, Object[] args, String pkg) {
            return super.handleCall(proxy, method, args, pkg);
        }
    }

    /**
     * Per-package hooks into insert and delete results. A false from checkInsert marks an insert
     * to be recorded, as does having no callback, and a null from filterValues rejects the insert.
     */
    public interface ResultCallback {
        /**
         * id is the number parsed from the URI the insert returned.
         */
        boolean checkInsert(ContentValues values, long id);
        /**
         * Called with a single id from the URI or with all ids parsed from the selection args.
         */
        void onDeleted(long... ids);
        /**
         * pkg is the caller's package, not the one the provider saw.
         */
        void onInserted(ContentValues values, long id, String pkg);
        /**
         * clsName receives getProcessName(), and values is the sanitized copy.
         */
        ContentValues filterValues(ContentValues values, String clsName);
    }

    /**
     * Parameters are package, URI, values and minimum argument count.
     */
    private static class InsertHook extends CallerUriHook {
        int valuesIndex;
        /**
         * Record built from the caller's values in handleCall and completed with the new id in
         * transformResult on the same thread.
         */
        ThreadLocal<com.welrovex.chaos.parcel.DownloadInfo> pendingValues = new ThreadLocal<>();
        public InsertHook(int packageIndex, int uriIndex, int valuesIndex, int minArgs) {
            super(packageIndex, uriIndex, minArgs);
            this.valuesIndex = valuesIndex;
        }

        @Override
        public Object transformResult(Object proxy, Method method, Object[] args, Object result) {
            String pkg = super.callerPackage.get();
            if(result instanceof Uri && pkg != null) {
                if(valuesIndex > -1 && args[valuesIndex] instanceof ContentValues) {
                    ResultCallback callback = getCallback(pkg);
                    ContentValues values = (ContentValues)args[valuesIndex];
                    Uri uri = (Uri)result;
                    String lastSegment = uri.getLastPathSegment();
                    long id = Long.parseLong(lastSegment);
                    // Only inserts that checkInsert does not accept are stored and reported
                    // through onInserted; with no callback every insert is stored.
                    if(callback == null || !callback.checkInsert(values, id)) {
                        // pendingValues was set by handleCall under the same ContentValues check
                        // on valuesIndex, so it holds this call's record.
                        recordInsertedId(id);
                        if(callback != null) callback.onInserted(values, id, pkg);
                    }
                }
            }
            super.transformResult(proxy, method, args, result);
            return result;
        }

        private void recordInsertedId(long id) {
            com.welrovex.chaos.parcel.DownloadInfo notification = pendingValues.get();
            notification.id = id;
            // QueryHook reads this stored record later to decide who owns the row.
            com.welrovex.chaos.app.proxy.DownloadInfoManager.get().addDownloadInfo(notification);
        }

        private void capturePendingValues(ContentValues values) {
            // Copies only the notification keys present. packageName is the caller recorded by
            // shouldReplace before handleCall runs.
            com.welrovex.chaos.parcel.DownloadInfo n = new com.welrovex.chaos.parcel.DownloadInfo();
            n.packageName = callerPackage.get();
            if(values.containsKey("notificationclass")) {
                n.notificationClass = values.getAsString("notificationclass");
            }
            if(values.containsKey("notificationpackage")) {
                n.notificationPackage = values.getAsString("notificationpackage");
            }
            if(values.containsKey("notificationextras")) {
                n.notificationExtras = values.getAsString("notificationextras");
            }
            pendingValues.set(n);
        }

        @Override
        public boolean handleCall(Object proxy, Method method, Object[] args, String pkg) {
            // Cleared first so that a call without ContentValues carries no record from an earlier
            // call on this thread.
            pendingValues.set(null);
            if(valuesIndex > -1 && args[valuesIndex] instanceof ContentValues) {
                ContentValues values = (ContentValues)args[valuesIndex];
                // Captured before sanitizeValues, so the record keeps the caller's own
                // notificationpackage rather than the host package.
                capturePendingValues(values);
                values = sanitizeValues(values);
                ResultCallback callback = getCallback(pkg);
                if(callback != null) {
                    // What filterValues returns is what the provider receives.
                    values = callback.filterValues(values, getProcessName());
                    // A rejected insert answers with an invalid download id.
                    if(values == null) {
                        super.setResult(Uri.parse("content://downloads/my_downloads/-1"));
                        return true;
                    }
                }
                // The sanitized, and possibly filtered, copy replaces the caller's argument.
                args[valuesIndex] = values;
            }
            return super.handleCall(proxy, method, args, pkg);
        }
    }

    /**
     * Counts an update that sets the deleted column to 1 as a delete of the affected ids.
     */
    private static class UpdateHook extends CallerUriHook {
        int valuesIndex;
        int selectionArgsIndex;

        /**
         * Parameters are package, values, minArgs, URI and selection args; the last is kept as
         * selectionArgsIndex.
         */
        public UpdateHook(int packageIndex, int valuesIndex, int minArgs, int uriIndex, int selectionIndex) {
            super(packageIndex, uriIndex, minArgs);
            this.valuesIndex = valuesIndex;
            this.selectionArgsIndex = selectionIndex;
        }

        @Override
        public Object transformResult(Object proxy, Method method, Object[] args, Object result) {
            if(result instanceof Integer) {
                if(args != null && args.length >= super.minArgCount) {
                    int count = (Integer)result;
                    if(count > 0) {
                        String pkg = super.callerPackage.get();
                        // Needs both the values and the URI in place before anything is reported.
                        if(pkg != null && valuesIndex > -1 && args[valuesIndex] instanceof ContentValues) {
                            if(uriIndex > -1 && args[uriIndex] instanceof Uri) {
                                Uri uri = (Uri)args[uriIndex];
                                ContentValues values = (ContentValues)args[valuesIndex];
                                boolean isDownload = true;
                                ResultCallback callback = getCallback(pkg);
                                if(callback != null) {
                                    // An update that marks rows deleted counts as a delete.
                                    Object delObj = values.get(ref.android.provider.DownloadsRef.Impl.COLUMN_DELETED.get());
                                    if(delObj instanceof Integer) {
                                        int del = (Integer)delObj;
                                        // Only an Integer 1 counts; any other type stored under
                                        // that key is not reported.
                                        if(del == 1) {
                                            try {
                                                // A numeric id above 0 is reported alone and turns
                                                // off the selection-args path. A non-numeric segment
                                                // throws here and is swallowed, leaving isDownload
                                                // true, so the selection args are tried. For
                                                // example, an update of .../my_downloads/9 reports
                                                // 9.
                                                long id = Long.parseLong(uri.getLastPathSegment());
                                                if (id > 0) {
                                                    isDownload = false;
                                                    callback.onDeleted(id);
                                                }
                                            } catch (Exception e) {
                                            }
                                            if (isDownload && selectionArgsIndex > 0) {
                                                Object argv = args[selectionArgsIndex];
                                                if (argv instanceof String[]) {
                                                    long[] ids = parseLongs((String[]) argv);
                                                    if (ids != null && ids.length > 0) {
                                                        callback.onDeleted(ids);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            super.transformResult(proxy, method, args, result);
            return result;
        }
    }

    /**
     * Rewrites each row of the array in place with sanitizeValues. Unlike InsertHook, it records
     * nothing and consults no callback.
     */
    private static class BulkInsertHook extends CallerUriHook {
        int valuesIndex;
        public BulkInsertHook(int packageIndex, int uriIndex, int valuesIndex, int minArgs) {
            super(packageIndex, uriIndex, minArgs);
            this.valuesIndex = valuesIndex;
        }

        @Override
        public boolean handleCall(Object proxy, Method method, Object[] args, String pkg) {
            if(valuesIndex > -1 && args[valuesIndex] instanceof ContentValues[]) {
                ContentValues[] array = (ContentValues[])args[valuesIndex];
                for(int i = 0; i < array.length; i++) {
                    array[i] = sanitizeValues(array[i]);
                }
            }
            return super.handleCall(proxy, method, args, pkg);
        }
    }

    /**
     * Shared base for the downloads hooks. It resolves the caller, rewrites the package and URI
     * arguments, then passes control to handleCall.
     */
    private static class CallerUriHook extends AttributionSourceHook {
        int packageIndex;
        int uriIndex;
        int minArgCount;
        /**
         * Caller package for the call in progress on this thread, read by the subclasses'
         * handleCall and transformResult.
         */
        ThreadLocal<String> callerPackage = new ThreadLocal<>();
        public CallerUriHook(int packageIndex, int uriIndex, int minArgCount) {
            this.packageIndex = packageIndex;
            this.minArgCount = minArgCount;
            this.uriIndex = uriIndex;
        }

        @Override
        public boolean shouldReplace(Object proxy, Method method, Object[] args) {
            // Cleared first so that a call with too few arguments leaves no caller from an earlier
            // call.
            callerPackage.set(null);
            // The parent rewrite runs first. Its answer is returned only when there are fewer than
            // minArgCount arguments; otherwise handleCall decides.
            boolean replaced = super.shouldReplace(proxy, method, args);

            if (args != null && args.length >= minArgCount) {
                String pkg = null;
                // The caller's package is kept before the argument is replaced with the process
                // name.
                if (packageIndex > -1 && args[packageIndex] instanceof String) {
                    pkg = (String) args[packageIndex];
                    args[packageIndex] = getProcessName();
                }
                // A missing or empty package argument, or a packageIndex of -1, falls back to
                // getPluginPackage.
                if(TextUtils.isEmpty(pkg)) {
                    pkg = getPluginPackage();
                }
                callerPackage.set(pkg);
                // all_downloads is not open to apps, so point such URIs at my_downloads.
                if(uriIndex > -1 && args[uriIndex] != null && args[uriIndex] instanceof Uri) {
                    Uri providerUri = (Uri) args[uriIndex];
                    if (providerUri != null
                            && TextUtils.equals(providerUri.getScheme(), "content")
                            && TextUtils.equals(providerUri.getAuthority(), "downloads")
                            && providerUri.getPath() != null
                            && providerUri.getPath().startsWith("/all_downloads")) {

                        providerUri = Uri.parse(String.format(StringUtils.concat(
                                "content://downloads", providerUri.getPath().replace("all_downloads", "my_downloads"))));
                        args[uriIndex] = providerUri;
                    }
                }
                return handleCall(proxy, method, args, pkg);
            }
            return replaced;
        }

        /**
         * The base version returns false; subclasses do their work and then call it.
         */
        public boolean handleCall(Object proxy, Method method, Object[] args, String pkg) {
            return false;
        }
    }
}
