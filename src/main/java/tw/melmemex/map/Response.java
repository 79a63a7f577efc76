/*
 * Carries the result of a prepare call to callbacks: a Ready or Error status plus an integer code
 * that gives the detail. The codes are grouped by hundreds: general codes, PerfectMap setup and
 * data preparation, floor data, Bluetooth beacon positioning, and route finding.
 */
package tw.melmemex.map;

public class Response {
    public enum Status {
        Ready,
        Error
    }

    /**
     * The codes are passed as plain ints, separate from Status. For example, IsOfflineState (103)
     * comes with Ready, while ConnectFailed (110) comes with Error.
     */
    public static final int Ready = 0;
    public static final int Other = 1;
    public static final int HaveNullParameter = 2;
    public static final int ShouldDownloadBuildingDataFirst = 3;

    // for perfectMap
    public static final int HostPathOrAccessKeyNotSet = 100;
    public static final int BeaconUUIDNotSet = 101;

    // for dataManager
    public static final int GetVersionFailed = 102;
    public static final int IsOfflineState = 103;
    public static final int IsPreloadState = 104;
    public static final int ZipFileNotValid = 105;
    public static final int ZipFileUnknownError = 106;
    public static final int StorageSpaceNotEnough = 107;
    public static final int StorageNotMounted = 108;
    public static final int NetworkStatusError = 109;
    public static final int ConnectFailed = 110;
    public static final int DownloadPathError = 111;
    public static final int PrepareForMapManagerFailed = 112;

    // for MapManager
    public static final int GetFloorDataFailed = 201;

    // for MapManager Ble
    public static final int NotSupportBle = 300;
    public static final int NotOpenBluetooth = 301;
    public static final int NotOpenGPS = 302;
    public static final int NotSetUUID = 303;
    public static final int NotFindBeacons = 304;
    public static final int FindBeaconsAndProjectDataNotMatch = 305;
    public static final int CanNotFindPosition = 306;

    // for MapManager Way Finder
    public static final int RouteItemListSizeLess2 = 400;
    public static final int RouteFailed = 401;
    public static final int NotFindUserPoint = 402;
    public static final int ShouldStartRouteFirst = 403;
    public static final int LastStartRouteTaskStillRunning = 404;
    public static final int MovingFacilityNotFound = 405;
    public static final int RouteItemsNotInSameBuilding = 406;

    /**
     * The two final fields are set once in the constructor and read directly by callers.
     */
    public final Status status;
    public final int responseCode;

    public Response(Status status, int responseCode) {
        this.status = status;
        this.responseCode = responseCode;
    }
}
