/*
 * Renders a positive int as letters A to Z in bijective base 26, lowest letter first, so 28 gives
 * BA; zero or negative input gives an empty string.
 */
package com.jd.jim.cli.util;

public class ConversionUtils {

    public static String toNumberSystem26(int num) {
        if (num < 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int n = num;
        while (n > 0) {
            int m = n % 26;
            if (m == 0) {
                m = 26;
            }
            sb.append((char) (m + 64));
            n = (n - m) / 26;
        }

        return sb.toString();

    }

    public static void main(String[] args) {
        System.out.println(toNumberSystem26(27));
    }

}
