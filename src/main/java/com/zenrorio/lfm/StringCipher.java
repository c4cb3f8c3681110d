package com.zenrorio.lfm;

/**
 * The string resources' cipher, called by StringResolver and ResourceStrings. Nothing is decoded here: the
 * resource's own text is what the callers get.
 */
class StringCipher {
    String decrypt(String text) {
        return text;
    }
}
