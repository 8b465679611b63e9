package org.galteza.lexer;

/**
 * Converts the escape sequences of matched text into the characters they stand for.
 */
public interface Escaper {

    /**
     * Return the text with its escape sequences replaced by the characters they stand for
     */
    String unescape(String s);

    /**
     * Return the number of characters in the symbol that starts at array[offset]: 1 for a plain
     * character, more for an escape sequence.
     *
     * @param count the number of characters available from offset
     */
    int firstSymbolLength(char[] array, int offset, int count);

}
