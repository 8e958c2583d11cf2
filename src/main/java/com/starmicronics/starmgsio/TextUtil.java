package com.starmicronics.starmgsio;

class TextUtil {

    /**
     * Tests whether the given text, upper-cased, starts with the
     * expected prefix.
     *
     * @param text the text to be tested
     * @return true if the upper-cased text starts with the prefix, false otherwise
     */
    static boolean startsWithIgnoreCase(String text) {
        return text.toUpperCase().startsWith("00:11:62");
    }
}
