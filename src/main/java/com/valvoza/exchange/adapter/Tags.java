package com.valvoza.exchange.adapter;

/**
 * The ActiveSync WBXML tags this client writes and reads. A tag is its code page times 64 plus its
 * token (the public ActiveSync WBXML code pages); Serializer and Parser switch pages from it.
 */
public class Tags {
    public static final int PAGE_SHIFT = 6;
    public static final int PAGE_MASK = 0x3F;

    // AirSync, page 0
    public static final int SYNC_SYNC = 0x05;
    public static final int SYNC_RESPONSES = 0x06;
    public static final int SYNC_ADD = 0x07;
    public static final int SYNC_CHANGE = 0x08;
    public static final int SYNC_DELETE = 0x09;
    public static final int SYNC_SYNC_KEY = 0x0B;
    public static final int SYNC_SERVER_ID = 0x0D;
    public static final int SYNC_STATUS = 0x0E;
    public static final int SYNC_COLLECTION = 0x0F;
    public static final int SYNC_CLASS = 0x10;
    public static final int SYNC_COLLECTION_ID = 0x12;
    public static final int SYNC_GET_CHANGES = 0x13;
    public static final int SYNC_MORE_AVAILABLE = 0x14;
    public static final int SYNC_WINDOW_SIZE = 0x15;
    public static final int SYNC_COMMANDS = 0x16;
    public static final int SYNC_OPTIONS = 0x17;
    public static final int SYNC_COLLECTIONS = 0x1C;
    public static final int SYNC_APPLICATION_DATA = 0x1D;
    public static final int SYNC_DELETES_AS_MOVES = 0x1E;

    // Email, page 2
    public static final int EMAIL_PAGE = 2 << PAGE_SHIFT;
    public static final int EMAIL_ATTACHMENTS = EMAIL_PAGE + 0x06;
    public static final int EMAIL_DATE_RECEIVED = EMAIL_PAGE + 0x0F;
    public static final int EMAIL_SUBJECT = EMAIL_PAGE + 0x14;
    public static final int EMAIL_READ = EMAIL_PAGE + 0x15;
    public static final int EMAIL_TO = EMAIL_PAGE + 0x16;
    public static final int EMAIL_CC = EMAIL_PAGE + 0x17;
    public static final int EMAIL_FROM = EMAIL_PAGE + 0x18;
    public static final int EMAIL_REPLY_TO = EMAIL_PAGE + 0x19;
    /** Flag holds FlagStatus: 2 flagged, 0 or none not */
    public static final int EMAIL_FLAG = EMAIL_PAGE + 0x3A;
    public static final int EMAIL_FLAG_STATUS = EMAIL_PAGE + 0x3B;

    // FolderHierarchy, page 7
    public static final int FOLDER_PAGE = 7 << PAGE_SHIFT;
    public static final int FOLDER_DISPLAY_NAME = FOLDER_PAGE + 0x07;
    public static final int FOLDER_SERVER_ID = FOLDER_PAGE + 0x08;
    public static final int FOLDER_PARENT_ID = FOLDER_PAGE + 0x09;
    public static final int FOLDER_TYPE = FOLDER_PAGE + 0x0A;
    public static final int FOLDER_STATUS = FOLDER_PAGE + 0x0C;
    public static final int FOLDER_CHANGES = FOLDER_PAGE + 0x0E;
    public static final int FOLDER_ADD = FOLDER_PAGE + 0x0F;
    public static final int FOLDER_SYNC_KEY = FOLDER_PAGE + 0x12;
    public static final int FOLDER_FOLDER_SYNC = FOLDER_PAGE + 0x16;
    public static final int FOLDER_COUNT = FOLDER_PAGE + 0x17;

    // Provision, page 14
    public static final int PROVISION_PAGE = 14 << PAGE_SHIFT;
    public static final int PROVISION_PROVISION = PROVISION_PAGE + 0x05;
    public static final int PROVISION_POLICIES = PROVISION_PAGE + 0x06;
    public static final int PROVISION_POLICY = PROVISION_PAGE + 0x07;
    public static final int PROVISION_POLICY_TYPE = PROVISION_PAGE + 0x08;
    public static final int PROVISION_POLICY_KEY = PROVISION_PAGE + 0x09;
    public static final int PROVISION_DATA = PROVISION_PAGE + 0x0A;
    public static final int PROVISION_STATUS = PROVISION_PAGE + 0x0B;

    // Search, page 15
    public static final int SEARCH_PAGE = 15 << PAGE_SHIFT;
    public static final int SEARCH_SEARCH = SEARCH_PAGE + 0x05;
    public static final int SEARCH_STORE = SEARCH_PAGE + 0x07;
    public static final int SEARCH_RANGE = SEARCH_PAGE + 0x0B;
    public static final int SEARCH_STATUS = SEARCH_PAGE + 0x0C;
    public static final int SEARCH_RESPONSE = SEARCH_PAGE + 0x0D;
    public static final int SEARCH_RESULT = SEARCH_PAGE + 0x0E;
    public static final int SEARCH_PROPERTIES = SEARCH_PAGE + 0x0F;
    public static final int SEARCH_TOTAL = SEARCH_PAGE + 0x10;
    public static final int SEARCH_VALUE = SEARCH_PAGE + 0x12;
    public static final int SEARCH_LONG_ID = SEARCH_PAGE + 0x18;
    /** As ExtendedSearch writes them: the start of the range in the first, its end in the second */
    public static final int SEARCH_GREATER_THAN = SEARCH_PAGE + 0x1B;
    public static final int SEARCH_LESS_THAN = SEARCH_PAGE + 0x1A;

    // AirSyncBase, page 17
    public static final int BASE_PAGE = 17 << PAGE_SHIFT;
    public static final int BASE_BODY_PREFERENCE = BASE_PAGE + 0x05;
    public static final int BASE_TYPE = BASE_PAGE + 0x06;
    public static final int BASE_BODY = BASE_PAGE + 0x0A;
    public static final int BASE_DATA = BASE_PAGE + 0x0B;
    public static final int BASE_ATTACHMENTS = BASE_PAGE + 0x0E;

    // ItemOperations, page 20
    public static final int ITEMS_PAGE = 20 << PAGE_SHIFT;
    public static final int ITEMS_ITEMS = ITEMS_PAGE + 0x05;
    public static final int ITEMS_FETCH = ITEMS_PAGE + 0x06;
    public static final int ITEMS_PROPERTIES = ITEMS_PAGE + 0x0B;
    public static final int ITEMS_STATUS = ITEMS_PAGE + 0x0D;
    public static final int ITEMS_RESPONSE = ITEMS_PAGE + 0x0E;
}
