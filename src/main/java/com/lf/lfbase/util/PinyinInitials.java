/*
 * Maps each character of a string to one uppercase letter. ASCII letters are simply uppercased.
 * Any other character is placed by its two-byte GB2312 code into one of the buckets bounded by a
 * fixed table of 27 characters, and gives '0' when it falls below the first boundary or into no
 * bucket. The constructor converts the boundary characters to codes once, and convertToInitials
 * then runs charToInitial, inBucket and gbCode for each character.
 */
package com.lf.lfbase.util;

public final class PinyinInitials {
    private char[] boundaryChars = { '\u554a', '\u516b', '\u64e6', '\u642d', '\u8bb9', '\u53d1', '\u5676', '\u54c8', '\u54c8',
            '\u8ba5', '\u5496', '\u5783', '\u5988', '\u62ff', '\u54e6', '\u8db4', '\u4e03', '\u7136', '\u6492',
            '\u4ed6', '\u4ed6', '\u4ed6', '\u54c7', '\u5915', '\u4e2b', '\u531d', '\u5ea7' };

    private char[] initialLetters = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z' };
    /**
     * Holds one more entry than there are letters, because bucket i spans from code i up to the
     * next distinct code.
     */
    private int[] boundaryCodes = new int[27];

    public PinyinInitials() {
        for (int i = 0; i < 27; i++)
            boundaryCodes[i] = gbCode(boundaryChars[i]);
    }

    private char charToInitial(char ch) {
        if (ch >= 'a' && ch <= 'z')
            return (char) (65 + (ch - 97));
        if (ch >= 'A' && ch <= 'Z') {
            return ch;
        }
        int gb = gbCode(ch);

        if (gb < boundaryCodes[0]) {
            return '0';
        }
        int i = 0;
        for (; i < 26; i++) {
            if (this.inBucket(i, gb)) {
                break;
            }
        }

        if (i >= 26) {
            return '0';
        }
        return initialLetters[i];
    }

    public final String convertToInitials(String sChi) {
        String RetStr = "";

        if (null == sChi) {
            return "";
        }
        int strlen = sChi.length();

        try {
            for (int i = 0; i < strlen; i++) {
                RetStr += charToInitial(sChi.charAt(i));
            }
        } catch (Exception e) {
            RetStr = "";
        }

        return RetStr;
    }

    private boolean inBucket(int i, int gb) {
        int j = 0;
        // A bucket runs from its own boundary up to the next boundary that differs. Where
        // consecutive boundaries are equal, the first index takes the whole range, so the letters
        // of the later equal entries are never returned. Only the last bucket includes its upper
        // bound.
        if (gb < boundaryCodes[i])
            return false;
        for (j = i + 1; j < 26; j++) {
            if (boundaryCodes[j] != boundaryCodes[i])
                break;
        }
        if (j == 26)
            return gb <= boundaryCodes[j];
        else
            return gb < boundaryCodes[j];
    }

    private static int gbCode(char c) {

        String s = new String();
        s += c;

        try {
            byte[] bts = s.getBytes("GB2312");

            if (bts.length < 2) {
                return 0;
            }
            // Combines the first two bytes as an unsigned big-endian value, masking so a high byte
            // of 0xC1 stays 0xC100 instead of going negative. Characters that encode to fewer than
            // two bytes, or fail to encode, give 0.
            return ((bts[0] << 8) & 0xff00) + (bts[1] & 0xff);
        } catch (Exception e) {
            return 0;
        }
    }
}
