/*
 * Numeric error codes that response callbacks compare against the error they receive.
 * KcCheckVersionCallback, for example, treats WRONG_VERSION (201) on its own path.
 */
package jp.co.obbetec.konnect;

/**
 * それぞれのエラーが何を意味するのかを記す中核クラスです。
 */
interface KONNECTErrors {
    interface CommonError {
        int NOT_LOGGED_IN = 100;
        int INVALID_USER = 101;
        int ROOM_NOT_FOUND = 102;
        int NOT_SUBSCRIBED = 103;
        int BAD_REQUEST = 150;
        int UNKNOWN_REQUEST = 151;
        int WRONG_CONDITION = 160;
        int SERVER_ERROR = 200;
        int WRONG_VERSION = 201;
        int REACHED_REQUESTS_PER_SECOND_PER_USER_LIMIT = 202;
        int DISCONNECTED = 300;
        int INVALID_SQLITE_KEY = 301;
        int CONTAINS_NGWORD = 501;
    }

    /**
     * Login codes share a number space with the common codes. INVALID_USER is 101 in both groups.
     */
    interface LoginError {
        int INVALID_USER = 101;
        int WRONG_PASSWORD = 2;
        int SUSPENDED_BY_ADMIN = 3;
        int CONTRACT_CLOSED = 1;
        int SERVER_MAINTENANCE = 50;
    }
}
