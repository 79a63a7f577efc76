/*
 * Coordinates on-device map data. A singleton holds the host path, access key and beacon UUID. It
 * decides where the shared data set comes from: a data folder already on disk, a zip bundled in
 * the app's assets, or a zip named by a server JSON file. It also downloads, checks and extracts
 * one zip per building. Callers set the host path and access key, call startPrepareForDataManager,
 * and then call startPrepareForMapManagerWithBuilding for each building. Network work runs on
 * OkHttp threads and plain background threads. Results reach callers only through the notify
 * helpers, which post to the main looper and create or reuse one MapManager per building id.
 */
package tw.melmemex.map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tw.melmemex.map.Data.Building;
import tw.melmemex.map.Data.Exhibitor;
import tw.melmemex.map.Data.Language;
import tw.melmemex.utils.Logger;
import tw.melmemex.utils.MapDatabase;
import tw.melmemex.utils.Utils;

public class PerfectMap {
    /**
     * Bound to the main looper, so callbacks raised on OkHttp or worker threads always run on the
     * UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static PerfectMap instance;
    /**
     * These static paths are filled only by the constructor, so they stay null until getInstance
     * has run once. The "[key]" placeholder is replaced by an access key wherever the paths are
     * used.
     */
    private static String basePath;
    private static String dataPath;
    private static String dbPath;

    private Context appContext;
    private String hostPath;
    private String accessKey;
    private String beaconUUID;
    /**
     * When true, both prepare methods skip the network and behave exactly as they do with no
     * connection.
     */
    private boolean standAlone = false;
    /**
     * One MapManager per building id. Entries are created in notifyMapManagerCallback and reused
     * on later Ready results for the same building.
     */
    private Map<String, MapManager> mapManagers = new HashMap<>();
    /**
     * The first value is the app's preload version and the second is the asset file name of the
     * preload zip. The default version of -2 ranks below the -1 that stands for a missing server
     * version.
     */
    private Pair<Float, String> preloadPair = new Pair<>(-2.0f, null);
    /**
     * Download tasks are keyed by building id, so cancelPrepareForMapManager can reach the running
     * task for a building.
     */
    private Map<String, DownloadBuildingData> downloadTasks = new HashMap<>();

    /**
     * Only the application context is kept, so the long-lived singleton does not hold the caller's
     * Activity. All three static paths sit under the app's external files directory.
     */
    private PerfectMap(Context context) {
        this.appContext = context.getApplicationContext();
        basePath = context.getExternalFilesDir(null) + "/";
        dataPath = context.getExternalFilesDir(null) + "/PerfectMap/[key]/";
        dbPath = context.getExternalFilesDir(null) + "/PerfectMap/[key]/db.sqlite";
    }

    /**
     * A null context throws even when the instance already exists. Double-checked locking builds
     * the instance once. Contexts passed on later calls are ignored.
     */
    public static PerfectMap getInstance(Context context){
        if (context == null) {
            throw new NullPointerException("Have null parameter");
        } else if(instance == null) {
            synchronized (PerfectMap.class) {
                if(instance == null) {
                    instance = new PerfectMap(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each setter returns the singleton so configuration calls can be chained. A trailing slash is
     * added to the host path later, in startPrepareForDataManager.
     */
    public PerfectMap setHostPath(@NonNull String hostPath){this.hostPath = hostPath; return instance;}
    public PerfectMap setAccessKey(@NonNull String accessKey){this.accessKey = accessKey; return instance;}
    /**
     * An empty preload name is ignored, so the earlier pair, or the -2 default, stays in place.
     */
    public PerfectMap setPreloadPath(float appVersion, @NonNull String preloadPath){if(!Utils.isEmptyString(preloadPath)) preloadPair = new Pair<>(appVersion, preloadPath); return instance;}
    /**
     * The UUID is pushed into the LocationManager of every manager that already exists. Managers
     * created later receive it through notifyMapManagerCallback.
     */
    public PerfectMap setBeaconUUID(String beaconUUID){
        this.beaconUUID = beaconUUID;
        for(Map.Entry<String, MapManager> entry : mapManagers.entrySet()) {
            MapManager mapManager = entry.getValue();
            LocationManager locationManager = mapManager.getLocationManager();
            if(locationManager != null) locationManager.setUUID(beaconUUID);
        }
        return instance;
    }
    public PerfectMap setStandAlone(boolean standAlone){this.standAlone = standAlone; return instance;}

    public String getHostPath() {
        return hostPath;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getBeaconUUID() {
        return beaconUUID;
    }

    public MapManager getMapManagerByBuildingId(String buildingId) {
        return mapManagers.get(buildingId);
    }

    /**
     * Looks for the server's version JSON when online and then ranks server, local and preload
     * versions in prepareDataManagerByVersion. The outcome is always delivered to the callback on
     * the main thread.
     */
    public void startPrepareForDataManager(@NonNull final PrepareForDataManagerCallback callback) {
        if(appContext == null || callback == null) throw new NullPointerException("Have null parameter");

        // Any earlier fetch or data download is cancelled first, so two runs cannot both deliver
        // results to callbacks.
        cancelPrepareForDataManager();

        if(Utils.isEmptyString(hostPath) || Utils.isEmptyString(accessKey)) {
            notifyDataManagerCallback(appContext, callback, new Response(Response.Status.Error, Response.HostPathOrAccessKeyNotSet));
        } else  {
            // check if have '/' in host path
            if(!hostPath.endsWith("/")) {
                hostPath = hostPath + "/";
            }
            // Passing null server data makes the server version count as -1, so only the local
            // data or the preload zip can be chosen.
            if(standAlone || !Utils.isConnected(appContext)) {
                prepareDataManagerByVersion(appContext, accessKey, null, preloadPair, callback);
            } else {
                // This runs on an OkHttp thread. A failed or empty fetch still goes on to version
                // ranking with the server treated as unavailable.
                final GetJson.MyCallback myCallback = new GetJson.MyCallback() {
                        @Override
                        public void callback(String serverData) {
                            prepareDataManagerByVersion(appContext, accessKey, serverData, preloadPair, callback);
                            if(Utils.isEmptyString(serverData)) {
                                Log.e("PrepareForDataManager", "Response code= " + Response.GetVersionFailed);
                            }
                        }
                    };
                // For example, host path "maps" with key "abc" becomes "maps/" and the request
                // goes to "maps/abc.json".
                GetJson.fetch(appContext, hostPath + accessKey + ".json", myCallback);
            }
        }
    }

    /**
     * Decides whether a building's files on disk can be used as they are, must be downloaded, or
     * are missing while offline. Ready results come with a MapManager for the building, and error
     * results come with null.
     */
    public void startPrepareForMapManagerWithBuilding(@NonNull Building building, @NonNull final PrepareForMapManagerCallback callback) {
        if(appContext == null || building == null || callback == null) throw new NullPointerException("Have null parameter");

        // The DataManager and Exhibitor caches are dropped before a building is prepared.
        DataManager.clearCache();
        Exhibitor.clearCache();

        cancelPrepareForMapManager( building);

        File dbFile = new File(dataPath.replace("[key]", accessKey) + building.getBuildingId() + "/PerfectMap.sqlite");
        File configFile = new File(dataPath.replace("[key]", accessKey) + building.getBuildingId() + "/PerfectMap.xml");
        // A download is needed when either the sqlite or the xml file is missing, or when the
        // building's version is higher than the one MapDatabase has stored.
        if(!dbFile.exists() || !configFile.exists() || building.getVer() > MapDatabase.getBuildingVersion(appContext, building.getBuildingId())) {
            if(standAlone || !Utils.isConnected(appContext)) {
                // Offline, files that are present are reported Ready with IsOfflineState even when
                // their version is outdated.
                if(dbFile.exists() && configFile.exists()) {
                    notifyMapManagerCallback(appContext, building, callback, new Response(Response.Status.Ready, Response.IsOfflineState));
                } else {
                    notifyMapManagerCallback(appContext, building, callback, new Response(Response.Status.Error, Response.PrepareForMapManagerFailed));
                }
            } else {
                // The task is registered before it starts, so a cancel issued during startDownload
                // can find it.
                DownloadBuildingData downloadBuildingData = new DownloadBuildingData();
                downloadTasks.put(building.getBuildingId(), downloadBuildingData);
                downloadBuildingData.startDownload(appContext, building, callback);
            }
        } else {
            notifyMapManagerCallback(appContext, building, callback, new Response(Response.Status.Ready, Response.Ready));
        }
    }

    /**
     * Cancels the version fetch and the data zip download, and deletes the shared temp folder.
     */
    public void cancelPrepareForDataManager() {
        GetJson.cancel();
        DataDownloader.cancelDownload();
    }

    public void cancelPrepareForMapManager(@NonNull Building building) {
        if(building != null) {
            DownloadBuildingData downloadBuildingData = downloadTasks.get(building.getBuildingId());
            if(downloadBuildingData != null) {
                downloadBuildingData.cancelDownload(building);
            }
        }
    }

    public void clearData() {
        clearData("");
    }

    public void clearData(String accessKey) {
        // Removing the "[key]/" segment targets the access key's folder under PerfectMap. The
        // no-argument form passes an empty key, so the whole PerfectMap folder is deleted.
        deleteRecursively(new File(dataPath.replace("[key]/", accessKey)));
    }

    /**
     * Ranks three versions: server (-1 when missing or unparsable), local (the system version from
     * MapDatabase), and the bundled preload. The winner decides between copying the preload,
     * downloading from the server, or using data already on disk. For example, local 3, server 5
     * and app 4: local is below server, app is below server, and local is below app, so flag stays
     * 0 and the server zip is downloaded.
     */
    private static void prepareDataManagerByVersion(final Context context, String accessKey, String serverData, Pair<Float, String> appPair, final PrepareForDataManagerCallback callback) {
        Pair<Float, String> serverPair = parseServerVersion(serverData);
        if(serverPair == null) {
            serverPair = new Pair<>(-1f, null);
        }

        Pair<Float, String> localPair = new Pair<>(MapDatabase.getSystemVersion(context), null);

        // Flag values: 0 means use the server, 1 means use local data, and 2 means copy the
        // preload zip from the assets.
        float greatestVer = localPair.first;
        int flag = 0;
        if(greatestVer >= serverPair.first) {
            if(greatestVer > appPair.first) {
                // use local version
                flag = 1;
            } else if(appPair.first > greatestVer) {
                // use app version
                flag = 2;
            } else {
                // When local and preload versions are equal, local wins, so the preload is not
                // copied again.
                flag = 1;
            }
        } else if(appPair.first >= serverPair.first) {
            if(appPair.first > greatestVer) {
                // use app version
                flag = 2;
            } else if(greatestVer > appPair.first) {
                // use local version
                flag = 1;
            } else {
                flag = 1;
            }
        } else {
            if(greatestVer >= appPair.first) {
                if(greatestVer > serverPair.first) {
                    // use local version
                    flag = 1;
                } else if(serverPair.first > greatestVer) {
                    // use server version
                    flag = 0;
                } else {
                    // A tie between local and server, with both above the preload, keeps local
                    // data and avoids a download.
                    flag = 1;
                }
            } else {
                // use server version
                flag = 0;
            }
        }
        switch(flag) {
            case 2:
                //======================================== copy preload.zip to basePath ========================================
                int responseCode = Response.IsPreloadState;
                Response.Status status = Response.Status.Ready;

                // A timestamp-named folder keeps each copy of the asset separate from other temp
                // folders under basePath.
                String appDataPath = basePath + System.currentTimeMillis();
                File appDataDic = new File(appDataPath);
                if(!appDataDic.exists()) {
                    appDataDic.mkdir();
                }
                try {
                    // The asset file name is reused as the copied zip's file name.
                    File appZipFile = new File(appDataPath, appPair.second);
                    // Both streams are closed however the copy ends.
                    try (InputStream myInput = context.getAssets().open(appPair.second);
                         OutputStream myOutput = new FileOutputStream(appZipFile)) {
                        byte[] buffer = new byte[4096];
                        int length;
                        while ((length = myInput.read(buffer)) != -1){
                            myOutput.write(buffer, 0, length);
                        }
                        myOutput.flush();
                    }

                    //======================================= open and check preload.zip valid ========================================
                    ZipFile zipFile = new ZipFile(appZipFile);
                    // Entry names in the zip are decoded as GBK.
                    zipFile.setFileNameCharset("GBK");
                    if(zipFile.isValidZipFile()) {
                        //======================================= copy preload.zip files to external folder ========================================
                        String newDataPath = dataPath.replace("[key]/", accessKey);
                        // check building folder
                        File buildingFile = new File(newDataPath);
                        if(buildingFile.isDirectory() && !buildingFile.exists()) buildingFile.mkdir();
                        // Extraction happens only if free space exceeds twice the uncompressed
                        // size. Otherwise the result becomes StorageSpaceNotEnough.
                        if(isSpaceEnoughForZip(context, zipFile)) extractAllInto(zipFile, newDataPath);
                        else {
                            status = Response.Status.Error;
                            responseCode = Response.StorageSpaceNotEnough;
                        }
                    } else {
                        status = Response.Status.Error;
                        responseCode = Response.ZipFileNotValid;
                    }
                } catch (IOException|ZipException e) {
                    e.printStackTrace();
                    status = Response.Status.Error;
                    responseCode = Response.ZipFileUnknownError;
                } finally {
                    // The copied zip and its folder are removed whether copying, checking or
                    // extraction succeeded or failed.
                    deleteRecursively(new File(appDataPath));
                }

                notifyDataManagerCallback(context, callback, new Response(status, responseCode));
                break;
            case 0:
                // A server version of -1 means the JSON was missing or unreadable, so there is
                // nothing to download and a network error is reported.
                if(serverPair.first.equals(-1f)) {
                    notifyDataManagerCallback(context, callback, new Response(Response.Status.Error, Response.NetworkStatusError));
                } else {
                    DataDownloader.downloadData(context, accessKey, serverPair, appPair, callback);
                }
                break;
            case 1:
                notifyDataManagerCallback(context, callback, new Response(Response.Status.Ready, Response.IsOfflineState));
                break;
        }
    }

    /**
     * On a Ready result, the first supported language is set as the data language if none has been
     * chosen. The callback is then posted to the main thread. The method is synchronized on the
     * class together with notifyMapManagerCallback.
     */
    private static synchronized void notifyDataManagerCallback(Context context, final PrepareForDataManagerCallback prepareCallback, final Response response) {
        if(response.status == Response.Status.Ready && DataManager.getDataLanguage() == null) {
            DataManager.setDataLanguage((Language) DataManager.getSupportedDataLanguageList(context).get(0));
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                prepareCallback.callback(response);
            }
        });
    }

    /**
     * On Ready, gets or creates the building's MapManager with the current beacon UUID and stores
     * it in the singleton's map. On Error, the manager passed on is null.
     */
    private static synchronized void notifyMapManagerCallback(final Context context, final Building building, final PrepareForMapManagerCallback downloadCallback, final Response response) {
        MapManager m = null;
        if(response.status == Response.Status.Ready) {
            m = PerfectMap.getInstance(context).mapManagers.get(building.getBuildingId());
            if(m == null) {
                String uuid = PerfectMap.getInstance(context).getBeaconUUID();
                m = new MapManager(context, building, uuid);
                PerfectMap.getInstance(context).mapManagers.put(building.getBuildingId(), m);
            } else {
                // A manager that already exists is released before it is handed back again for the
                // newly prepared data.
                m.release();
            }
        }

        // The manager is copied into a final local so the anonymous Runnable can capture it.
        final MapManager finalM = m;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadCallback.callback(finalM, response);
            }
        });
    }

    /**
     * Posts one progress update to the main thread. The length is whatever the response reported,
     * so it may be -1.
     */
    private static void notifyDownloadProgress(Context context, final PrepareForMapManagerCallback downloadCallback, final long byteRead, final long length) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadCallback.downloadProgress(byteRead ,length);
            }
        });
    }

    public interface PrepareForDataManagerCallback {
        void callback(Response response);
    }

    public interface PrepareForMapManagerCallback {
        void callback(MapManager mapManager, Response response);
        void downloadProgress(long byteRead, long length);
    }

    /**
     * Sets only a 10-second connect timeout. Read and write timeouts stay at OkHttp's defaults.
     */
    private static OkHttpClient createHttpClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                .build();
        return client;
    }

    /**
     * Expects "ver" as a string that parses to a float and "db" as the zip URL. Any exception,
     * including one from null or malformed input, is caught and gives null.
     */
    private static Pair<Float, String> parseServerVersion(String json) {
        Pair<Float, String> pair = null;
        try {
            JSONObject responseObj = new JSONObject(json);
            float ver = Float.valueOf(responseObj.getString("ver"));
            String path = responseObj.getString("db");
            pair = new Pair<>(ver, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pair;
    }

    /**
     * Sends a blocking HEAD request, so it must run off the main thread. It requires free space
     * above twice the reported length. When the length is unknown (-1), the limit is -2 and any
     * free space passes. An IOException gives false.
     */
    private static boolean isSpaceEnoughForUrl(Context context, String url) {
        boolean predicate = false;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).head().build();
        okhttp3.Response response = null;
        try {
            response = client.newCall(request).execute();
            long size = response.body().contentLength();
            if(context.getExternalFilesDir(null).getFreeSpace() > 2 * size) predicate = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) response.close();
        }
        return predicate;
    }

    /**
     * Sums the sizes of all entries in the zip. For example, 30 MB uncompressed needs more than 60
     * MB free. The compressed total is only logged.
     */
    private static boolean isSpaceEnoughForZip(Context context, ZipFile zipFile) throws ZipException {
        long predicate = 0;
        long totalCompressedSize = 0;
        long totalUncompressedSize = 0;
        List list = zipFile.getFileHeaders();
        for(int i = 0; i < list.size(); i++) {
            FileHeader fileHeader = (FileHeader)list.get(i);
            totalCompressedSize += fileHeader.getCompressedSize();
            totalUncompressedSize += fileHeader.getUncompressedSize();
        }
        Logger.log(PerfectMap.class.getSimpleName(), "totalCompressedSize:   "+ (totalCompressedSize / 1024f / 1024f));
        Logger.log(PerfectMap.class.getSimpleName(), "totalUncompressedSize: "+ (totalUncompressedSize / 1024f / 1024f));

        if(context.getExternalFilesDir(null).getFreeSpace() > 2 * totalUncompressedSize){
            predicate = 1;
        }
        return predicate == 1;
    }

    /**
     * Every entry path is resolved canonically before anything is written. If any entry would land
     * outside destPath, for example through "../", a ZipException is thrown and nothing is
     * extracted.
     */
    private static void extractAllInto(ZipFile zipFile, String destPath) throws ZipException {
        try {
            String base = new File(destPath).getCanonicalPath();
            // The trailing separator keeps a sibling folder such as "keyB" from passing as being
            // inside "key".
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            List headers = zipFile.getFileHeaders();
            if(headers != null) {
                for(Object header : headers) {
                    String entryPath = new File(destPath, ((FileHeader) header).getFileName()).getCanonicalPath();
                    if(!entryPath.equals(base) && !entryPath.startsWith(basePrefix)) {
                        throw new ZipException("Zip entry is outside of the target folder: " + ((FileHeader) header).getFileName());
                    }
                }
            }
        } catch (IOException e) {
            throw new ZipException(e);
        }
        // Extraction runs only after every entry has passed the check.
        zipFile.extractAll(destPath);
    }

    /**
     * Deletes depth-first, files before their folder. It returns the result of deleting the target
     * itself, which is false when the target does not exist.
     */
    private static boolean deleteRecursively(File targetFile) {
        if(targetFile.exists()) {
            File[] files = targetFile.listFiles();
            if(files != null) {
                for(File file : files) {
                    if(file.isDirectory()) {
                        deleteRecursively(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        return targetFile.delete();
    }

    /**
     * Fetches the version JSON. The static client is replaced on each fetch, and calls are
     * cancelled by their request tag.
     */
    private static class GetJson {
        private static OkHttpClient client;
        private static final String tag = GetJson.class.getSimpleName();

        public static void fetch(Context context, String url, final MyCallback callback) {
            // A pending fetch is cancelled before a new one starts, so at most one fetch result is
            // expected.
            cancel();
            client = createHttpClient();
            Request request = new Request.Builder().tag(tag).url(url).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.logDebug(tag + " api output", "Failed");
                    e.printStackTrace();
                    if(callback != null) callback.callback(null);
                }
                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // The body is read whatever the HTTP status is. A non-JSON error body then
                    // fails in parseServerVersion and the server counts as -1.
                    String string = response.body().string();
                    Logger.log(tag + " api output", string);
                    if(callback != null) callback.callback(string);
                }
            });
        }

        public static void cancel() {
            if(client != null) {
                // Both queued and running calls carrying this class's tag are cancelled.
                for(Call call : client.dispatcher().queuedCalls()) {
                    if(call.request().tag().equals(tag)) call.cancel();
                }
                for(Call call : client.dispatcher().runningCalls()) {
                    if(call.request().tag().equals(tag)) call.cancel();
                }
            }
        }

        interface MyCallback {
            void callback(String string);
        }
    }

    /**
     * Downloads the server's data zip, extracts it into the access key's folder, and falls back to
     * version ranking without server data when any step fails.
     */
    private static class DataDownloader {
        private static final String tag = DataDownloader.class.getSimpleName();
        private static OkHttpClient client;

        public static void downloadData(final Context context, final String accessKey, final Pair<Float, String> serverPair, final Pair<Float, String> appPair, final PrepareForDataManagerCallback callback) {
            cancelDownload();

            // check external storage state
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                // The fallback passes null server data, so the server counts as -1. This retry can
                // end in local data, the preload, or NetworkStatusError, but it cannot start
                // another download.
                prepareDataManagerByVersion(context, accessKey, null, appPair, callback);
                Log.e(tag, "Response code= " + Response.StorageNotMounted);
            } else {
                // A worker thread is used because isSpaceEnoughForUrl sends a blocking HEAD
                // request.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // check if have storage space can download resource data
                        if(isSpaceEnoughForUrl(context, serverPair.second)) {
                            client = createHttpClient();
                            Request request = new Request.Builder().tag(tag).url(serverPair.second).build();
                            Call call = client.newCall(request);
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Logger.logDebug(tag + " api output", "Failed");
                                    e.printStackTrace();

                                    notifyDataManagerCallback(context, callback, new Response(Response.Status.Error, Response.ConnectFailed));
                                }
                                @Override
                                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                                    int responseCode = Response.Ready;
                                    Response.Status status = Response.Status.Ready;

                                    // create temp download folder
                                    String tempDownLoadFolderPath = basePath + "temp";
                                    File tempDownLoadFolder = new File(tempDownLoadFolderPath);
                                    if(!tempDownLoadFolder.exists()) tempDownLoadFolder.mkdir();
                                    String zipFilePath = tempDownLoadFolderPath + "/temp.zip";
                                    // write response body to local zip
                                    FileOutputStream output = new FileOutputStream(zipFilePath);
                                    try {
                                        // The whole response body is read into memory before it is
                                        // written to the zip file.
                                        output.write(response.body().bytes());
                                        output.flush();
                                    } catch (IOException e) {
                                        // A body that breaks off is reported like a failed connection.
                                        notifyDataManagerCallback(context, callback, new Response(Response.Status.Error, Response.ConnectFailed));
                                        return;
                                    } finally {
                                        output.close();
                                    }

                                    try {
                                        // open local path zip
                                        ZipFile zipFile = new ZipFile(zipFilePath);
                                        zipFile.setFileNameCharset("GBK");
                                        if(zipFile.isValidZipFile()) {
                                            // Replacing only "[key]" leaves a trailing slash. This
                                            // is the same access-key folder that the preload
                                            // branch extracts into.
                                            String dataPath = PerfectMap.dataPath.replace("[key]", accessKey);
                                            // check building folder
                                            File buildingFile = new File(dataPath);
                                            if(buildingFile.isDirectory() && !buildingFile.exists()) buildingFile.mkdir();
                                            if(isSpaceEnoughForZip(context, zipFile)) extractAllInto(zipFile, dataPath);
                                            else {
                                                status = Response.Status.Error;
                                                responseCode = Response.StorageSpaceNotEnough;
                                            }
                                        } else {
                                            status = Response.Status.Error;
                                            responseCode = Response.ZipFileNotValid;
                                        }
                                    } catch (ZipException e) {
                                        e.printStackTrace();
                                        status = Response.Status.Error;
                                        responseCode = Response.ZipFileUnknownError;
                                    } finally {
                                        deleteRecursively(new File(tempDownLoadFolderPath));
                                    }

                                    // Only a fully extracted zip reports Ready. Any zip or space
                                    // failure goes back to version ranking, with the server
                                    // treated as unavailable.
                                    if(status == Response.Status.Ready) {
                                        notifyDataManagerCallback(context, callback, new Response(status, responseCode));
                                    } else {
                                        prepareDataManagerByVersion(context, accessKey, null, appPair, callback);
                                        Log.e(tag, "Response code= " + responseCode);
                                    }
                                }
                            });
                        } else {
                            prepareDataManagerByVersion(context, accessKey, null, appPair, callback);
                            Log.e(tag, "Response code= " + Response.StorageNotMounted);
                        }
                    }
                }).start();
            }
        }

        /**
         * Besides cancelling tagged calls, removes the shared temp folder, including any partly
         * written zip.
         */
        public static void cancelDownload() {
            if(client != null) {
                for(Call call : client.dispatcher().queuedCalls()) {
                    if(call.request().tag().equals(tag)) call.cancel();
                }
                for(Call call : client.dispatcher().runningCalls()) {
                    if(call.request().tag().equals(tag)) call.cancel();
                }
            }
            String tempDownLoadFolderPath = basePath + "temp";
            File tempDownLoadFolder = new File(tempDownLoadFolderPath);
            deleteRecursively(tempDownLoadFolder);
        }
    }

    /**
     * A non-static inner class, so it reads the singleton's access key and data path. Each
     * instance owns its client, so a cancel affects only that building's download.
     */
    private class DownloadBuildingData {
        private final String tag = DownloadBuildingData.class.getSimpleName();
        private OkHttpClient client;

        public void startDownload(final Context context, final Building building, final PrepareForMapManagerCallback callback) {
            // On a fresh instance the client is still null, so this call only removes a leftover
            // temp folder for the building.
            cancelDownload(building);

            // check storage mounted
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                notifyMapManagerCallback(context, building, callback, new Response(Response.Status.Error, Response.StorageNotMounted));
            } else {
                // The zip URL comes from MapDatabase by building id. An empty result is reported
                // as DownloadPathError.
                final String url = MapDatabase.getBuildingFile(context, building.getBuildingId());
                if(!Utils.isEmptyString(url)) {
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            // check if have storage space can download resource data
                            if(isSpaceEnoughForUrl(context, url)) {
                                client = createHttpClient();
                                Request request = new Request.Builder().tag(tag).url(url).build();
                                Call call = client.newCall(request);
                                call.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Logger.logDebug(tag + " api output", "Failed");
                                        e.printStackTrace();

                                        notifyMapManagerCallback(context, building, callback, new Response(Response.Status.Error, Response.ConnectFailed));
                                    }

                                    @Override
                                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                                        int responseCode = Response.Ready;
                                        Response.Status status = Response.Status.Ready;

                                        // create temp download folder
                                        String tempDownLoadFolderPath = basePath + "temp_" + building.getBuildingId();
                                        File tempDownLoadFolder = new File(tempDownLoadFolderPath);
                                        if(!tempDownLoadFolder.exists()) tempDownLoadFolder.mkdir();
                                        String zipFilePath = tempDownLoadFolderPath + "/temp.zip";

                                        // write inputStream to local zip
                                        FileOutputStream output = new FileOutputStream(zipFilePath);
                                        InputStream inputStream = response.body().byteStream();
                                        byte[] buff = new byte[4096];
                                        long downloaded = 0;
                                        // The content length is -1 when the server does not send
                                        // one, and that value goes unchanged to downloadProgress.
                                        long target = response.body().contentLength();
                                        try {
                                            while (true) {
                                                int read = inputStream.read(buff);
                                                if (read == -1) {
                                                    break;
                                                }
                                                output.write(buff, 0, read);
                                                downloaded += read;
                                                // One progress update is posted for each chunk of up
                                                // to 4096 bytes read.
                                                notifyDownloadProgress(context, callback, downloaded, target);
                                            }
                                            output.flush();
                                        } catch (IOException e) {
                                            // A download that breaks off is reported like a failed connection.
                                            notifyMapManagerCallback(context, building, callback, new Response(Response.Status.Error, Response.ConnectFailed));
                                            return;
                                        } finally {
                                            output.close();
                                            inputStream.close();
                                        }

                                        try {
                                            // open local path zip
                                            ZipFile zipFile = new ZipFile(zipFilePath);
                                            zipFile.setFileNameCharset("GBK");
                                            if(zipFile.isValidZipFile()) {
                                                //======================================= extract downloaded zip files to building folder ========================================
                                                String newDataPath = dataPath.replace("[key]", accessKey) + building.getBuildingId();
                                                // check building folder
                                                File buildingFile = new File(newDataPath);
                                                if(buildingFile.isDirectory() && !buildingFile.exists()) buildingFile.mkdir();
                                                if(isSpaceEnoughForZip(context, zipFile)) extractAllInto(zipFile, newDataPath);
                                                else {
                                                    status = Response.Status.Error;
                                                    responseCode = Response.StorageSpaceNotEnough;
                                                }
                                            } else {
                                                status = Response.Status.Error;
                                                responseCode = Response.ZipFileNotValid;
                                            }
                                        } catch (ZipException e) {
                                            e.printStackTrace();
                                            status = Response.Status.Error;
                                            responseCode = Response.ZipFileUnknownError;
                                        } finally {
                                            deleteRecursively(new File(tempDownLoadFolderPath));
                                        }

                                        // Both success and zip or space failures are reported
                                        // directly, with no fallback for building data.
                                        notifyMapManagerCallback(context, building, callback, new Response(status, responseCode));
                                    }
                                });
                            } else {
                                notifyMapManagerCallback(context, building, callback, new Response(Response.Status.Error, Response.StorageNotMounted));
                            }
                        }
                    }).start();
                } else {
                    notifyMapManagerCallback(context, building, callback, new Response(Response.Status.Error, Response.DownloadPathError));
                }
            }
        }

        /**
         * Cancels this instance's tagged calls and deletes the building's temp folder.
         */
        public void cancelDownload(Building building) {
            if(client != null) {
                for(Call call : client.dispatcher().queuedCalls()) {
                    if(call.request().tag().equals(tag)) call.cancel();
                }
                for(Call call : client.dispatcher().runningCalls()) {
                    if(call.request().tag().equals(tag)) call.cancel();
                }
            }
            String tempDownLoadFolderPath = basePath + "temp_" + building.getBuildingId();
            File tempDownLoadFolder = new File(tempDownLoadFolderPath);
            deleteRecursively(tempDownLoadFolder);
        }
    }
}
