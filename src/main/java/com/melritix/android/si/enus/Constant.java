/*
 * Holds the string constants the app shares: server base URLs and API paths, JSON keys for
 * requests and replies, local table and column names, Intent and preference keys, broadcast
 * actions, response codes and external-storage folder paths. Every field is public static final
 * String. The folder paths are computed once when the class loads, not fixed at compile time.
 * Several constants share one value, so CardDetailActivity uses the same string as a JSON key, a
 * query parameter or a database column.
 */
package com.melritix.android.si.enus;

import android.os.Environment;

public class Constant {

    //URL
    public static final String URL_API_DOMAIN = "https://api.service.example/";
    public static final String URL_EXHIBITION_DOMAIN = "https://www.exhibition.example/";
    /**
     * Relative paths added to URL_API_DOMAIN, whose trailing slash supplies the separator;
     * CardDetailActivity builds its card request as URL_API_DOMAIN + API_CARD_INFORMATION.
     */
    public static final String API_VISITOR_SIGN = "expo/api/user/sign";
    public static final String API_VISITOR_UPDATE = "expo/api/user/update";
    public static final String API_VISITOR_LOGIN = "expo/api/user/login";
    public static final String API_VISITOR_LOGOUT = "expo/api/user/logout";
    public static final String API_FCM_TOKEN_UPDATE = "expo/api/fcmToken/update";
    public static final String API_EXHIBITOR_LIST = "expo/api/exhibitor/list";
    public static final String API_PRODUCT_LIST = "expo/api/product/list";
    public static final String API_EVENT_LIST = "expo/api/event/list";
    public static final String API_VISITOR_FAVORITE = "expo/api/user/collect/list";
    public static final String API_NEWS_UPDATE = "expo/api/htmlMessage";
    public static final String API_COLLECTION_RECORD_UPDATE = "expo/api/collectRecord/update";
    public static final String API_CARD_COLLECT = "expo/api/card/collect";
    public static final String API_CARD_INFORMATION = "expo/api/card";
    public static final String API_CARD_UPDATE = "expo/api/card/update";
    public static final String API_SEARCH_INDEX = "expo/api/searchIndex";
    public static final String API_CARD_COLLECTION = "expo/api/card/collect/list";
    public static final String API_CARD_COLLECTION_UPDATE = "/expo/api/card/collect/list/update";
    public static final String API_CARD_EXPORT = "expo/api/card/export";
    public static final String API_LIST_VERSION = "expo/api/data/version";

    public static final String URL_FORGET_PASSWORD = "expo/password/forget";
    public static final String URL_EULA_ZH = "zh_TW/privacy/info.html";
    public static final String URL_EULA_EN = "en_US/privacy/info.html";

    // response data
    public static final String DATA = "data";
    /**
     * CardDetailActivity parses a reply as a JSON object, compares its RESULT_CODE value against
     * RESPONSE_CODE_SUCCESS, and reads the payload object under DATA.
     */
    public static final String RESULT_CODE = "result_code";
    public static final String RESULT_MESSAGE = "result_message";

    // sign
    public static final String VISITOR_NAME = "name";
    public static final String VISITOR_EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String CLIENT_OS = "client_os";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String SHOW_ID_YEAR = "showIDYear";
    /**
     * Unlike its neighbours, this holds a value rather than a key name.
     */
    public static final String SHOW_ID_YEAR_PARAMS = "SI2017";

    // card collection
    public static final String USER_ID = "user_id";
    /**
     * In CardDetailActivity TARGET_ID names three things at once: the Intent extra that carries
     * the card id, the query parameter of the card request and the column in the card-collection
     * WHERE clause. COLLECTION_USER_ID and COLLECTION_TARGET_ID repeat the strings of USER_ID and
     * TARGET_ID exactly.
     */
    public static final String TARGET_ID = "target_id";
    public static final String COLLECTION_USER_ID = "user_id";
    public static final String COLLECTION_TARGET_ID = "target_id";
    public static final String COLLECTION_TARGET_TYPE = "target_type";
    public static final String COLLECTION_TARGET_NAME = "target_name";
    public static final String COLLECTION_TIME = "time";
    /**
     * CardDetailActivity writes 1 to this column when a card's note is saved.
     */
    public static final String COLLECTION_STATUS = "status";

    // card update
    public static final String NO_RESPONSE = "no_response";
    /**
     * CARD_NAME through CARD_COUNTRY are case-sensitive JSON keys of the card reply, and
     * CardDetailActivity reuses them unchanged as ContentValues column names. The reply keys and
     * the local columns must therefore be spelled alike. CARD_NOTE is written only to the local
     * row in the shown code.
     */
    public static final String CARD_NOTE = "note";
    public static final String CARD_NAME = "Name";
    public static final String CARD_COMPANY_NAME = "Company_Name";
    public static final String CARD_EMAIL = "Email";
    public static final String CARD_COUNTRY = "Country_Code";

    // Filter
    public static final String FILTER_AREA_ID = "filter_area_id";
    public static final String FILTER_CATEGORY_ID = "filter_category_id";
    public static final String FILTER_DATE = "filter_date";
    public static final String FILTER_COUNTRY_ID = "filter_country_id";
    public static final String FILTER_NAME_ID = "filter_name_id";

    public static final String FILTER_TYPE = "filterType";
    public static final String FILTER_AREA_INDEX = "filterAreaIndex";
    public static final String FILTER_CATEGORY_INDEX = "filterCategoryIndex";
    public static final String FILTER_COUNTRY_INDEX = "filterCountryIndex";
    public static final String FILTER_NAME_INDEX = "filterNameIndex";
    public static final String FILTER_INDEX = "filterIndex";

    // visitor data
    public static final String VISITOR_ID = "id";
    public static final String VISITOR_COMPANY_TITLE = "comTitle";
    public static final String VISITOR_COMPANY_NAME = "comName";
    public static final String VISITOR_COMPANY_COUNTRY = "comCountry";
    public static final String VISITOR_COMPANY_ADDRESS = "comAddress";
    public static final String VISITOR_COMPANY_TEL = "comTel";
    public static final String VISITOR_COMPANY_MOBILE = "comMobile";
    public static final String VISITOR_COMPANY_WEBSITE = "comWebsite";
    public static final String VISITOR_QR_CODE = "qrCode";

    // exhibitor data
    public static final String EXHIBITOR_ID = "id";
    public static final String EXHIBITOR_NAME = "name";
    public static final String EXHIBITOR_LOGO = "logo";
    public static final String EXHIBITOR_BRAND_NAME = "brandName";
    public static final String EXHIBITOR_SHOW_AREA = "showArea";
    public static final String EXHIBITOR_BOOTH_NO = "boothNo";
    /**
     * These two repeat the values of VISITOR_COMPANY_ADDRESS and VISITOR_COMPANY_TEL.
     */
    public static final String EXHIBITOR_ADDRESS = "comAddress";
    public static final String EXHIBITOR_TEL = "comTel";
    public static final String EXHIBITOR_FAX = "comFax";
    public static final String EXHIBITOR_SALES_CONTACT = "salesContact";
    public static final String EXHIBITOR_WEBSITE = "webSite";
    public static final String EXHIBITOR_MAIN_PRODUCT = "mainProduct";
    public static final String EXHIBITOR_SHOW_VENUES = "showVenues";

    // product data
    public static final String PRODUCT_ID = "id";
    public static final String PRODUCT_NAME = "name";
    public static final String PRODUCT_IMAGE = "image";
    public static final String PRODUCT_SHOW_BOOTS = "showBoots";
    public static final String PRODUCT_EXHIBITOR_ID = "exhibitorID";
    public static final String PRODUCT_EXHIBITOR_NAME = "exhibitorName";
    public static final String PRODUCT_SPECIFICATION = "specification";
    public static final String PRODUCT_DESCRIPTION = "description";

    // event data
    public static final String EVENT_LIST_ID = "id";
    public static final String EVENT_LIST_NAME = "name";
    public static final String EVENT_LIST_START_TIME = "startDate";
    public static final String EVENT_LIST_END_TIME = "endDate";
    public static final String EVENT_LIST_ORGANIZER = "organizer";
    public static final String EVENT_LIST_CONTENT = "introduction";
    public static final String EVENT_LIST_CONTACT = "contact";
    public static final String EVENT_LIST_WEBSITE = "webUrl";
    public static final String EVENT_LIST_LOCATION = "location";

    /**
     * The event_ prefix keeps every EVENT_* value distinct from the EVENT_LIST_* values above,
     * e.g. EVENT_ID is event_id while EVENT_LIST_ID is id.
     */
    public static final String EVENT_ID = "event_id";
    public static final String EVENT_TITLE = "event_title";
    public static final String EVENT_PLACE = "event_place";
    public static final String EVENT_START_TIME = "event_start_time";
    public static final String EVENT_END_TIME = "event_end_time";
    public static final String EVENT_REMINDER_INDEX = "event_reminder_index";

    // news update
    public static final String PUSH_NOTIFICATION_ID = "id";
    public static final String PUSH_NOTIFICATION_DATE = "date";
    public static final String PUSH_NOTIFICATION_TITLE = "title";
    public static final String PUSH_NOTIFICATION_NEWS = "news";
    public static final String PUSH_NOTIFICATION_CONTENT = "content";

    // search index data
    public static final String SEARCH_TYPE = "type";
    public static final String SEARCH_NAME = "name";
    public static final String SEARCH_SOURCE_ID = "source_id";
    public static final String SEARCH_TYPE_PRODUCT = "product";
    public static final String SEARCH_TYPE_EXHIBITOR = "exhibitor";
    public static final String SEARCH_TYPE_EVENT = "event";
    public static final String SEARCH_CONTENT = "content";
    public static final String SOURCE_INDEX_ID = "source_index_id";

    // version
    public static final String VERSION = "version";
    /**
     * VERSION is the generic key; each VERSION_*_LIST constant carries its own distinct string per
     * list.
     */
    public static final String VERSION_EXHIBITOR_LIST = "version_exhibitor_list";
    public static final String VERSION_PRODUCT_LIST = "version_product_list";
    public static final String VERSION_EVENT_LIST = "version_event_list";

    // database
    public static final String DB_NAME_VISITOR = "db_name_visitor";
    /**
     * Local table names; CardDetailActivity passes DB_NAME_CARD_COLLECTION as the table for both
     * its updates.
     */
    public static final String DB_NAME_EXHIBITOR_LIST = "db_name_exhibitor_list";
    public static final String DB_NAME_PRODUCT_LIST = "db_name_product_list";
    public static final String DB_NAME_SCHEDULE_LIST = "db_name_schedule_list";
    public static final String DB_NAME_PUSH_NOTIFICATION = "db_name_push_notification";
    public static final String DB_NAME_SEARCH_INDEX = "db_name_search_index";
    public static final String DB_NAME_CARD_COLLECTION = "db_name_card_collection";
    public static final String DB_NAME_COLLECTION_RECORD = "db_name_collection_record";
    public static final String DB_NAME_VERSION_LIST = "db_name_version_list";

    // folder
    public static final String USER_FOLDER_PATH = Environment
            .getExternalStorageDirectory() + "/.SI2017/user/";
    /**
     * Each path is built once when the class loads: the external storage directory is turned into
     * a string, followed by a dot-prefixed folder, hidden by the usual Unix naming convention, and
     * a trailing slash so a file name can be added directly.
     */
    public static final String TICKET_FOLDER_PATH = Environment
            .getExternalStorageDirectory() + "/.SI2017/ticket/";
    public static final String EXHIBITOR_FOLDER_PATH = Environment
            .getExternalStorageDirectory() + "/.SI2017/exhibitor/";
    public static final String SIDEBAR_ICON_FOLDER_PATH = Environment
            .getExternalStorageDirectory() + "/.SI2017/sidebar_icon/";
    public static final String PRODUCT_FOLDER_PATH = Environment
            .getExternalStorageDirectory() + "/.SI2017/product/";

    // Response Code
    public static final String RESPONSE_CODE_SUCCESS = "S1";
    /**
     * Codes must be compared with equals, as CardDetailActivity does; F is a prefix of F1 and F2,
     * so a prefix test for F would match all three.
     */
    public static final String RESPONSE_CODE_DUPLICATE = "S2";
    public static final String RESPONSE_CODE_ACCOUNT_ALREADY_EXIST = "F";
    public static final String RESPONSE_CODE_ACCOUNT_NOT_EXIST = "F1";
    public static final String RESPONSE_CODE_WRONG_PASSWORD = "F2";

    // share preference
    public static final String LOCALE = "language";
    /**
     * Shared-preference keys; a stored value is read back only under exactly the same string.
     */
    public static final String ACCOUNT = "account";
    public static final String REFRESH_USER_DATA = "refresh_user_data";
    public static final String REFRESH_USER_PROFILE_IMAGE = "refresh_user_profile_image";

    // receiver
    public static final String ACTION_NEWS_UPDATE = "action_news_update";
    /**
     * Broadcast action names; a receiver's filter must use exactly the same value to get them.
     */
    public static final String ACTION_PUSH_NOTIFICATION_UPDATE = "action_push_notification_update";
    public static final String ACTION_REFRESH_SCHEDULE_LIST = "action_refresh_schedule_list";

    public static final String ACTION_REFRESH_EXHIBITOR_LIST = "action_refresh_exhibitor_list";
    public static final String ACTION_REFRESH_PRODUCT_LIST = "action_refresh_product_list";

    public static final String FROM_SEARCH = "from_search";
    public static final String FROM_MAP = "from_map";
    public static final String NO_COUNTRY = "NO_COUNTRY";
    public static final String VISITOR_UPDATE = "visitor_update";
}
