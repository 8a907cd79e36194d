package com.tk.ibb.izmirtrafik.public_transport.crws;

/**
 * Constants grouped per field. Some groups are bit masks meant to be OR-ed together. Others are
 * plain enumerations, where OR-ing two members yields a third value.
 */
public class CrwsEnums {
    /**
     * Prefix that marks a location-tag name. CrwsObjectName.getTextForCrws tests for it and
     * strips the '#' before sending.
     */
    public static String locTag = "#loc:";

    public static class CrwsLang {
        public static final int LANG_EN = 1;
        public static final int LANG_TR = 5;
    }

    /**
     * Apart from OK (zero, no bit set), every value is a single bit, so one result can carry
     * several at once. Test with (result & X) != 0 rather than ==. FROM, TO, VIA and CHANGE each
     * own four adjacent bits; for example, FROM spans 32 to 256.
     */
    public static class CrwsExFunctionResult {
        public static final int OK = 0;
        public static final int NOT_FOUND = 1;
        public static final int DATE_OUT_OF_RANGE = 2;
        public static final int FROM_TO_OVERLAP = 16;
        public static final int FROM_ERROR = 32;
        public static final int FROM_NOT_UNIQUE = 64;
        public static final int FROM_MISSING = 128;
        public static final int FROM_BAD = 256;
        public static final int TO_ERROR = 1024;
        public static final int TO_NOT_UNIQUE = 2048;
        public static final int TO_MISSING = 4096;
        public static final int TO_BAD = 8192;
        public static final int VIA_ERROR = 32768;
        public static final int VIA_NOT_UNIQUE = 65536;
        public static final int VIA_MISSING = 131072;
        public static final int VIA_BAD = 262144;
        public static final int CHANGE_ERROR = 1048576;
        public static final int CHANGE_NOT_UNIQUE = 2097152;
        public static final int CHANGE_MISSING = 4194304;
        public static final int CHANGE_BAD = 8388608;
        public static final int TIMEOUT = 16777216;
    }

    /**
     * These are consecutive values, not bits, so they cannot be combined: WHEELCHAIR | CHILDREN (1
     * | 2) equals BIKE (3).
     */
    public static class CrwsFcs {
        public static final int NONE = 0;
        public static final int WHEELCHAIR = 1;
        public static final int CHILDREN = 2;
        public static final int BIKE = 3;
        public static final int CD = 4;
        public static final int NOT_HISTORICAL = 5;
        public static final int CD_ONLY = 6;
        public static final int NOT_RESERVE = 7;
        public static final int NOT_SPECIAL = 8;
    }

    /**
     * Flags start at bit 20 (0x00100000). INTLONLY is bit 31, the int sign bit, so it reads as
     * -2147483648. Check it with (flags & INTLONLY) != 0, never with > 0. Any mask holding it is
     * negative.
     */
    public static class CrwsVf {
        public static final int LOWDECK = 0x00100000;      // Low deck vehicle
        public static final int LINEDIRBACK = 0x00200000;  // Algorithm differs for same line, reverse direction
        public static final int NOLINEDIR = 0x00400000;    // Line name ignores line direction
        public static final int RESERV = 0x00800000;       // Need reserve
        public static final int HASONLYBEDS = 0x01000000;  // Has only beds
        public static final int HASBEDS = 0x02000000;      // Has beds
        public static final int CARS = 0x08000000;         // Has direct cars
        public static final int VAR = 0x10000000;          // Variant connections
        public static final int INTL = 0x40000000;         // International
        public static final int INTLONLY = 0x80000000;      // Only international
    }

    /**
     * Exclusive type codes 0 to 9. Compare them with ==; they are not masks.
     */
    public static class CrwsTrType {
        public static final int EMPTY = 0x00;
        public static final int TRAIN = 0x01;
        public static final int BUS = 0x02;
        public static final int TRAM = 0x03;
        public static final int TROL = 0x04;
        public static final int METRO = 0x05;
        public static final int SHIP = 0x06;
        public static final int AIR = 0x07;
        public static final int TAXI = 0x08;
        public static final int CABLEWAY = 0x09;
    }

    /**
     * Single-bit masks, combined with |. Declaration order does not follow bit order, e.g.
     * OWNER_NAME 0x100000 is listed after EXCLUSION_LINE 0x200000.
     */
    public static class CrwsRemMask {
        public static final int NONE = 0x00;  // nothing
        public static final int LINE_NAME = 0x0001;  // line name
        public static final int OWNER = 0x0002;  // route owner (REM_OWNERS)
        public static final int DATE = 0x0004;  // calendar (REM_DATES)
        public static final int INFO = 0x0008;  // line info file (REM_LINE_INFO)
        public static final int INFO_IMPORTANT = 0x0010;  // line info file - important (REM_LINE_INFO_IMP)
        public static final int LINE = 0x0020;  // variant line info (REM_LINES)

        public static final int RESERV = 0x0040;  // route reservation data (REM_RESERV)
        public static final int RESERV2 = 0x0080;  // other route reservation data (REM_RESERV2)

        public static final int DIRECTCARS = 0x0100; // list of directly connecting cars (REM_DIRECT_CARS)
        public static final int OWNER_WWW = 0x0200;  // owner website (REM_OWNER_WWW)
        public static final int DATE_FLAGS = 0x0400; // date flags (REM_DATE_FLAGS)
        public static final int OWNER_NUM = 0x0800;  // owner part of ticket (REM_OWNER_NUMBER)
        public static final int EXCLUSION = 0x1000;  // exclusion info for German & Hungarian trains (REM_EXCLUSION)
        public static final int EXCLUSION_DATA = 0x2000;  // exclusion data (REM_EXCL_DATA)

        public static final int EXCEPTION_DATA = 0x4000; // exception data (REM_EXCEPT_CALENDAR)
        public static final int DELAY_QUERY = 0x8000; // structured delay information, just trigger (?, 0x8000)

        public static final int AUX_DESC = 0x10000;
        public static final int AUX_DESC_FULL = 0x20000; // auxiliary free forms (REM_FREE_AUX_FULL + full info)
        public static final int SELL_DATA = 0x40000;      // sell info (REM_SELL_STATIONS)
        public static final int EXCLUSION_LINE = 0x0200000;  // exclusion info for German & Hungarian trains (REM_EXCLUSION)
        public static final int OWNER_NAME = 0x0100000;  // real owner name (REM_OWNER_NAMES)
        public static final int RES_NUM = 0x0400000;  // reservation request number (REM_RES_NUMBER)
        public static final int SELL_DATA_CONN = 0x0800000;
        public static final int IDS = 0x0080000;      // various ID's needed for reservation data
        public static final int AUX1 = 0x10000000;     // auxiliary info (REM_AUX_1)
        /**
         * 0xf1ff is 0x01ff | 0xf000. It covers LINE_NAME through DIRECTCARS and EXCLUSION through
         * DELAY_QUERY. It leaves out OWNER_WWW, DATE_FLAGS, OWNER_NUM and every value from 0x10000
         * up.
         */
        public static final int ALL = 0xf1ff;
        /**
         * Works out to 0x11f8 (0x8 | 0x10 | 0x20 | 0x40 | 0x80 | 0x100 | 0x1000). LINE_NAME, OWNER
         * and DATE are not included.
         */
        public static final int ALLINFO = INFO | INFO_IMPORTANT | LINE | RESERV | RESERV2 | DIRECTCARS | EXCLUSION;
    }

    /**
     * Plain identifiers, not bits. ADDRESS (8) is the value CrwsTimetableObjectInfo.isAddress
     * checks.
     */
    public static class CrwsListId {
        public static final int NONE = 0;
        public static final int CITY = 1;
        public static final int CITYPART = 2;
        public static final int STATIONSEXT = 3;
        public static final int ADDRESS = 8;
        public static final int STATIONS = 9;
    }

    /**
     * Single-bit flags. Declaration order does not follow bit order: SCAN_ALL_LISTS (0x4) is
     * listed after NO_ADD_EQUAL (0x8), and CHECK_UNIQUE_ONLY (0x400) after NO_ADD_EQUAL_NAME
     * (0x800).
     */
    public static class Searchmode {
        public static final int NONE = 0x00000000; // nothing
        public static final int EXACT = 0x00000001; // city & citypart must be same (case sensitive)
        public static final int CITY_AND_PART = 0x00000002; // city & citypart must be same (case insensitive)
        public static final int NO_ADD_EQUAL = 0x00000008; // don't handle equal additions
        public static final int SCAN_ALL_LISTS = 0x00000004; // don't stop on first match level

        public static final int SCAN_ALL_LEVELS = 0x00000010; // scan all levels, imply SM_SCAN_ALL_LISTS
        public static final int SORT_LIST_ID = 0x00000020; // sort by list type too
        public static final int SKIP_CITY_ALIAS = 0x00000040; // skip city aliases

        public static final int ALLOW_ADDRESS = 0x00000080; // allow address list IDs
        public static final int USE_PRIORITY = 0x00000100; // use object priorities
        public static final int FORCE_ADDRESS_REG = 0x00000200; // ignore region quorum, include non-locational address info

        public static final int NO_ADD_EQUAL_NAME = 0x00000800; // don't handle equal additions for the same name

        public static final int CHECK_UNIQUE_ONLY = 0x00000400; // only check for uniqueness and location for guide
        public static final int USE_COOR_VICINITY = 0x00001000; // use high code bits if coordinates available
        public static final int NRT_ONLY = 0x00002000; // search NRT points only
        /**
         * Equals 0x1fc. EXACT, CITY_AND_PART, FORCE_ADDRESS_REG and every flag from 0x400 up are
         * left out.
         */
        public static final int I2_WITHOUT_FORCE_ADDRESS_REG = SCAN_ALL_LISTS | NO_ADD_EQUAL | SCAN_ALL_LEVELS |
                SORT_LIST_ID | SKIP_CITY_ALIAS | ALLOW_ADDRESS | USE_PRIORITY;

    }

    /**
     * Mostly single bits that are OR-ed together. FIXED_CODES here is 0x80000, a different value
     * from CrwsTtDetails.FIXED_CODES (0x01), so the two classes' constants must not be mixed.
     */
    public static class CrwsTtInfoDetails {
        public static final int ITEM = 1; // basic station info (TTG_ITEM)
        public static final int STATIONS = 2; // basic station list (TTG_STATIONS)
        public static final int LINES_ITEM = 4; // basic item line list (TTG_LINES_ITEM)
        public static final int LINES_STATION = 8; // basic station line list (TTG_LINES_STATION)
        public static final int TRTYPEID_ITEM = 16; // subtype-filtered item line list (TTG_TRTYPEID_ITEM)
        public static final int TRTYPEID_STATION = 32; // subtype-filtered station line list (TTG_TRTYPEID_STATION)
        public static final int COOR = 64; // coordinates
        public static final int STCOUNT = 128; // adjacent station counts
        public static final int REGION_ITEM = 1024; // region info (item) (TTG_REGION_ITEM)
        public static final int REGION_ITEM_ALWAYS = 2048; // region info (item), use result fixed flag
        public static final int STATE_ITEM = 256;// state info (item) (TTG_STATE_ITEM)
        public static final int STATE_ITEM_ALWAYS = 512; // state info (item), use result fixed flag
        public static final int REGION_DELETE = 4096; // region info (station list) (TTG_REGIONS_DELETE) (!not for web services!)
        public static final int TR_CATEGORY = 131072;
        public static final int REGION_NEEDED = 65536; // TTG_NEED_REGION - TTG_REGION_ITEM too?
        public static final int TYPE_ITEM = 16384; // object type (TTG_ITEM + OT_* result)
        /**
         * 262146 is 0x40000 | 0x2, so (flags & STATIONS) != 0 also succeeds for STATIONSEXT. Tell
         * the two apart by the 0x40000 bit.
         */
        public static final int STATIONSEXT = 262146; // includes STATIONS
        public static final int LINES_ITEM_MHD = 32768;
        public static final int LINES_BRIEF = 8192; // TTG_LINES_BRIEF
        /**
         * 1 + 4 + 16 + 128 + 256 + 2048 + 4096 + 8192 + 16384 + 32768 + 65536 + 131072 = 260501
         * (0x3F995).
         */
        public static final int I2 = ITEM | LINES_ITEM |
                TRTYPEID_ITEM | STCOUNT |
                STATE_ITEM | REGION_ITEM_ALWAYS |
                REGION_DELETE | LINES_BRIEF |
                TYPE_ITEM | LINES_ITEM_MHD | REGION_NEEDED | TR_CATEGORY;
        /**
         * Clears only the 4096 bit: 260501 - 4096 = 256405 (0x3E995).
         */
        public static final int I2_WITHOUT_REGION_DELETE = I2 & (~REGION_DELETE);
        // fixed codes instead of descriptions
        public static final int FIXED_CODES = 524288;

    }

    /**
     * These are long because many values exceed 32 bits; the highest used is bit 59, so all stay
     * positive. Narrowing to int keeps only the low 32 bits, so (int) PRICE2 (0x20000000000L)
     * becomes 0.
     */
    public static class CrwsTtDetails {
        public static final long FIXED_CODES = 0x01L; // use fixed codes - CD type (instead of IDs) (TTD_FIXED_CODES)
        /**
         * Evaluates to 0x03, so (flags & FIXED_CODES) != 0 is also true for this value. To tell
         * them apart, mask both bits and compare with FIXED_CODES_DESC_EXT.
         */
        public static final long FIXED_CODES_DESC_EXT = 0x02L | FIXED_CODES; // also needs description (see TTD_FIXED_CODES_DESC_EXT)
        public static final long REM_DATE_ALL = 0x04L; // use validity all days bit - just a capability flag TTD_REM_DATES
        public static final long REM_MERGE_VARIANTS = 0x08L; // just for exclusion info
        public static final long REM_DISJOINT_VARIANTS = 0x8000000000000L;    // NRSD
        public static final long REM_LEGEND = 0x010L; // get legend tags TTD_REM_LEGEND

        public static final long INFO_FILES = 0x40L; // file info numbers TTD_INFO_FILES
        public static final long TRAIN_INFO = 0x20L; // train info data only TTD_TRAIN_INFO
        /**
         * The int literal 0x200 widens to the same long bit.
         */
        public static final long ST_NAMES_REG_ALWAYS = 0x200;       // always showstation names with region
        public static final long PRICE2 = 0x20000000000L;  // price including reservations
        public static final long LINE_DIRS = 0x1000000000000L; // add I2 line directions
        public static final long KEY_IN_STATION = 0x010000000L; // add key in station - for reservation purposes
        public static final long LINE_IN_INFO = 0x200000000L; // dtto but only into line and remarks

        public static final long FIXED_CODES_REDUCE = 0x80000000000000L;
        // reduce possible redundancies in result RES_MESSAGE format = "line-item"
        public static final long FIXED_CODES_MAX_REDUCE = 0x400000000000000L;

        public static final long MERGE_ST = 0x800000000000L;              // station names merged for exclusion
        public static final long PRICE1 = 0x10000000000L; // first class ticket TTD_SELL_INFO
        public static final long PRICES = 0x8000000000L; // with price TTD_SELL_INFO

        public static final long RESERV = 0x80L; // with reservation info TTD_RESERV
        public static final long ZJR_ALT_DIR = 0x400000000000L;             // alternative (German) line direcion formatting
        public static final long ZJR_DIRS = 0x400000000L;             // zjr line directions (Hungarian)
        public static final long STANDS = 0x2000000000L; // train and wagon stands information TTD_STANDS
        public static final long IDS_LINES = 0x4000000000L; // descriptor for the line from which this trains comes from TTD_IDS_LINES
        public static final long TRTYPE_IN_ID = 0x800000000000000L; // add vehicle type to trains in description

        public static final long LEGEND_SKIP_TRAIN = 0x20000000L; // skip/ignore "Train" part of TTD_REM_LEGEND
        public static final long LEGEND_FROMTO_ONLY = 0x4000000L; // "From/To" only
        public static final long LEGEND_ADD_NON_TT = 0x08000000L; // re-add non-TT icons
        public static final long DATE_FLAGS = 0x100000L; // date flags for PID online surcharges TTD_DATE_FLAGS

        public static final long COOR = 0x100L; // coordinates

        public static final long CONN_COMBID = 0x80000000000L; // combid for connections
        public static final long DELAY_ARRDEP = 0x04000000000000L;

        public static final long ROUTE_PPS = 0x40000000000000L; // route PPS - as TTD_PPS but for route

        public static final long DEST_CITY = 0x40000000000L; // destination city (Budapest only)
        public static final long ROUTE_NO_STANDS = 0x10000000000000L; // suppress stands information for merged trains
        public static final long SEARCH_LINES = 0x100000000L;

        public static final long ST_LINES = 0x400L;
        public static final long ROUTE_USED = 0x800L;
        public static final long ROUTE_FROMTO = 0x1000L;
        public static final long ROUTE_FULL = 0x2000L;
        public static final long ROUTE_FULL_TRAIN = 0x4000L;
        public static final long ROUTE_COOR = 0x8000L;
        public static final long REMARKS = 0x10000L;
        public static final long REMARKS_DAILY = 0x20000L;
        public static final long REMARKS_OWNERS = 0x40000L;
        public static final long REMARKS_SKIPDATE = 0x80000L;
        public static final long DELAY = 0x200000L;
        public static final long ROUTE_CHANGE = 0x400000L;
        public static final long DEP_TABLE_CD = 0x800000L;
        public static final long DEP_TABLE_LIMIT_COUNT = 0x1000000L;
        public static final long REMARKS_EXCLUSION_DATA = 0x1000000L;
        public static final long LEGEND_ALL = 0x2000000L;
        public static final long NO_CARS = 0x40000000L;
        public static final long CD_ONLY = 0x80000000L;
        public static final long TRTYPEID_STATION = 0x800000000L;
        public static final long TRAININFO_SKIPDUP = 0x1000000000L;
        public static final long CONN2_SET_CHANGE = 0x100000000000L;
        public static final long MATCH_EXACT = 0x200000000000L;
        public static final long DELAY_CD_ONLY = 0x2000000000000L;
        public static final long ROUTE_PLAN = 0x20000000000000L;
        public static final long SKIP_CONN_HANDLE = 0x100000000000000L;
        public static final long ROUTE_PLAN_SPLIT = 0x200000000000000L;

    }
}
