package com.torsaVex.android.util;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordUtils {

    // RSA public key
    private static String rsaPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApCNjsTlE3AIR1YXyhE9M5SQ9xf1o0+W528nLdvI7ZmCOdFMed8SA3L91YFP+8wBl1we6BwVQBHo/4OQwUNlwVE7BgtsV5D67/rR74d0vGJNLBNMx6V3D/Uf+QgXBlPESWRwRkkHl2RbzTWbI60X0mLTxkvvpEYSvgFytlv5QL+on3TKp/Q4UiUk4MmWnY1taNLw7rAM8/HXYotC+jnhMgjvYEf5Ank/F0Tm4WZq/QlJcT2pOEN8vanGT325XhyshdqZJgG2IT1nt5EdtVjXySF9AMpnA2Cmz35Qygy/rx3+0+82yBpCgxjv0O7pYvtJ5tIXWkcUB3V6HtXiCkMNWRwIDAQAB";

    /**
     * Validate if password is satisfactory
     * If invalid, alert user failure reason
     *
     * @param password String
     * @param activity Activity
     * @return true is valid, otherwise false
     */
    public static boolean checkPassword(String password, BaseActivity activity) {

        // The charset and length check of 1 to 20 runs first, so a too-short password made of
        // allowed characters gets the length message. The password must be non-null, because the
        // matcher throws on null.
        if (!isValidPassword(password)) {
            activity.showToastShort(R.string.password_illage);
            return false;
        } else if (password.length() < 6) {
            activity.showToastShort(R.string.password_length_error);
            return false;
        }
        return true;
    }

    public static boolean isValidPassword(String password) {
        // matches() must cover the whole string. "abc_12" passes; "abc-12" and a 21-character
        // string fail.
        String regex = "^[0-9a-zA-Z_]{1,20}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }


    /**
     * RSA加密
     *
     * @param password
     * @return Base64编码的密文，失败时为null
     */
    public static String encryptPassword(String password) {
        // This returns null on any failure, including a null password, so callers must check for
        // null before sending.
        String encoded = null;
        try {
            byte[] data = password.getBytes("utf-8");

            byte[] encrypted = RsaCrypto.rsaEncrypt(data, rsaPublicKey);
            encoded = Base64Util.encode(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encoded;
    }


}
