/*
 * Login kinds with fixed integer codes that AccountStore stores; fromCode maps a code back and
 * sends 0 and any other unlisted code to Unknow.
 */
package com.obmevio.android.auth.signin;

public enum LoginType {

    Unknow(0),
    Guest(1),
    ObmeVio(2),
    Facebook(3),
    Google(4),
    Line(5);

    private int code;

    LoginType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Example: a stored 4 gives Google, while 7 or -1 gives Unknow.
     */
    public static LoginType fromCode(int code) {
        switch (code) {
            case 1:
                return Guest;
            case 2:
                return ObmeVio;
            case 3:
                return Facebook;
            case 4:
                return Google;
            case 5:
                return Line;
            default:
                return Unknow;
        }
    }

    @Override
    public String toString() {
        // Returns the same text as each constant's name.
        switch (code) {
            case 1:
                return "Guest";
            case 2:
                return "ObmeVio";
            case 3:
                return "Facebook";
            case 4:
                return "Google";
            case 5:
                return "Line";
            default:
                return "Unknow";
        }
    }
}
