/*
 * Builds a time-varying card code from a member card number and the device clock.
 * getDynamicCardNumbr derives a Triple DES key from the card number plus the year digit and day of
 * year, encrypts the card tail plus the current time, and keeps three digits taken from the
 * ciphertext. The hex helpers convert between strings and bytes on each side of the cipher, and
 * every call reads Calendar again, so calls in different minutes give different codes.
 */
package com.dorsazo.app.GlobalUtils;

import android.util.Log;

import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DynamicCardNumberUtils {
    /**
     * Triple DES in ECB mode with no padding, so doFinal only accepts input whose length is a
     * multiple of 8 bytes and throws otherwise.
     */
    private static final String Algorithm = "DESede/ECB/NoPadding";
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * 產出動態卡號
     */
    public static String getDynamicCardNumbr(String mCardNumber){
        // Stays empty for input shorter than 12 characters and when encryption fails.
        String mDynamicCardNumber = "";
        if (mCardNumber != null && !mCardNumber.equals("") && mCardNumber.length() >= 12) {
            // Last digit of the year plus the zero-padded day of year, e.g. a year ending in 5 on
            // day 7 gives "5007".
            String mAZZZ = getYDDD();
            String mKEY = String.format("%s%s", mCardNumber, mAZZZ);

            // Pads the key text with '0' to 32 hex characters (16 bytes); a 12-character card plus
            // 4 date digits gives 16 characters, so sixteen zeros are added, while longer keys are
            // left as they are and cut to 24 bytes in build3DesKey.
            for (int i = mKEY.length(); i < 32; i++) {
                mKEY = String.format("%s%s", mKEY, "0");
            }

            String mVC = String.format("%s%s", mAZZZ, getHHmm());
            // Both key and plaintext read the card characters as hex digits. The plaintext is
            // (card length + 4) / 2 bytes and must be a multiple of 8, e.g. a 12-character card
            // gives 8 + 8 = 16 hex characters, one block.
            String mAPC = String.format("%s%s", mCardNumber.substring(4), mVC);

            byte[] mHexVC = hexStringToByteArray(mAPC);
            byte[] mHexAC = encryptMode(mHexVC, mKEY);
            if (mHexAC == null) {
                return mDynamicCardNumber;
            }
            String mAC = bytesToHex(mHexAC);

            // Drops the year digit, leaving DDDHHmm.
            String mDDDHHmm = mVC.substring(1);
            // Card characters 3 to 10 (8), then DDDHHmm (7), then the 3 digits below, 18
            // characters in all.
            mDynamicCardNumber = String.format("%s%s", mCardNumber.substring(3, 11), mDDDHHmm);
            String mAC3 = mAC.substring(mAC.length() - 3, mAC.length());

            for (int i = 0; i < mAC3.length(); i++) {
                Character mTmp = mAC3.charAt(i);
                // Each of the last three hex digits of the ciphertext is reduced mod 10, e.g.
                // "C7F" gives 12, 7, 15 and so "275".
                int mHexTmp = Integer.parseInt(String.format("%c", mTmp), 16) % 10;
                mDynamicCardNumber = String.format("%s%s", mDynamicCardNumber, String.format("%d", mHexTmp));
            }
        } else {
            Log.d("###", "mCardNumber is null or empty or length < 12");
        }

        return mDynamicCardNumber;
    }

    /**
     * Left-pads the day of year with zeros to three digits, e.g. 45 becomes "045".
     */
    private static String getYDDD(){
        Calendar mCalendar = Calendar.getInstance();
        String mAZ = String.valueOf(mCalendar.get(Calendar.YEAR)).substring(3, 4);
        String mZZZ = String.valueOf(mCalendar.get(Calendar.DAY_OF_YEAR));

        if (mZZZ.length() < 3) {
            for (int i = mZZZ.length(); i < 3; i++) {
                mZZZ = "0" + mZZZ;
            }
        }

        return String.format("%s%s", mAZ, mZZZ);
    }

    private static String getDDDHHmm(){
        Calendar mCalendar = Calendar.getInstance();
        // Prefixes "000" and keeps the last three characters, e.g. day 45 gives "00045" and then
        // "045".
        String mZZZ = String.format("%s%s", "000", String.valueOf(mCalendar.get(Calendar.DAY_OF_YEAR)));
        mZZZ = mZZZ.substring(mZZZ.length() - 3, mZZZ.length());

        return String.format("%s%s", mZZZ, getHHmm());
    }


    private static String getHHmm(){
        String mHH = "";
        String mmm = "";
        String mHHmm = "";
        Calendar mCalendar = Calendar.getInstance();
        mHH = "00" + String.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY)); // HOUR
        mmm = "00" + String.valueOf(mCalendar.get(Calendar.MINUTE)); // MINUTE

        String mmm_ = "";
        String mHH_ = "";

        // Prefixing "00" gives length 3 for one-digit values and 4 for two-digit ones, so hour 9
        // becomes "009" then "09", and hour 14 becomes "0014" then "14".
        if (mHH.length() == 3) {
            mHH_ = mHH.substring(1);
        } else if (mHH.length() == 4) {
            mHH_ = mHH.substring(2);
        }

        if (mmm.length() == 3) {
            mmm_ = mmm.substring(1);
        } else if (mmm.length() == 4) {
            mmm_ = mmm.substring(2);
        }

        mHHmm = String.format("%s%s", mHH_, mmm_);

        return mHHmm;
    }

    private static byte[] hexStringToByteArray(String hexStr) {
        int len = hexStr.length();
        // An odd-length string puts its last digit in the high half of the final byte, e.g. "ABC"
        // gives 0xAB, 0xC0.
        byte[] data = new byte[(len + 1) / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)((Character.digit(hexStr.charAt(i), 16) << 4)
                    + (i + 1 < len ? Character.digit(hexStr.charAt(i+1), 16) : 0));
        }
        return data;
    }

    /**
     * Any failure, such as a bad key or a wrong input length, is caught and returned as null.
     */
    private static byte[] encryptMode(byte[] bytesIn, String KEY_3DES){
        Cipher ecipher = null;
        try {
            SecretKeySpec key = new SecretKeySpec(build3DesKey(KEY_3DES), Algorithm);

            // Create cipher
            ecipher = Cipher.getInstance(Algorithm);
            ecipher.init(Cipher.ENCRYPT_MODE, key);

            return ecipher.doFinal(bytesIn);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static byte[] build3DesKey(String KEY_3DES) {
        byte[] key3DES = new byte[24];
        byte[] temp = hexStringToByteArray(KEY_3DES);

        // Decoded keys shorter than 24 bytes leave the remaining bytes zero, e.g. a 16-byte key
        // fills bytes 0 to 15; longer ones are truncated to 24.
        if (key3DES.length > temp.length) {
            // If the temp key length is shorter than 24 bytes,
            // then copy the temp key to the "keybyte" byte array.
            System.arraycopy(temp, 0, key3DES, 0, temp.length);
        } else {
            // If the temp key length is longer than 24 bytes,
            // then copy the first 24 bytes of the temp key to the "keybyte" byte array.
            System.arraycopy(temp, 0, key3DES, 0, key3DES.length);
        }

        return key3DES;
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF keeps bytes of 0x80 and above from turning into negative indexes.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
