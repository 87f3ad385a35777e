/*
 * Login methods with stable integer codes; the codes are what UserManager persists, and fromCode
 * turns them back into constants.
 */
package com.obmevio.android.auth.account;

public enum LoginType {
    Unknow(0),
    Guest(1),
    ObmeVio(2),
    Facebook(3),
    Google(4),
    Line(5);

    private int code;
    LoginType(int code) {this.code = code;}
    public int getCode() {return code;}

    /**
     * Any code outside 0 to 5 falls back to Unknow, so fromCode(7) returns Unknow instead of
     * throwing.
     */
    public static LoginType fromCode(int code) {
        switch (code) {
            case 0: return Unknow;
            case 1: return Guest;
            case 2: return ObmeVio;
            case 3: return Facebook;
            case 4: return Google;
            case 5: return Line;
        }
        return Unknow;
    }

    @Override
    public String toString() {
        switch (code) {
            case 0: return "Unknow";
            case 1: return "Guest";
            case 2: return "ObmeVio";
            case 3: return "Facebook";
            case 4: return "Google";
            case 5: return "Line";
        }
        return "Unknow";
    }
}
