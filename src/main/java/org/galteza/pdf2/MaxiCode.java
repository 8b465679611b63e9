/*
 * Builds a MaxiCode symbol as an array of module bytes and draws it as hexagons around a ring
 * pattern. A data constructor calls clear() and then takes one of two paths. In modes 2 and 3,
 * setCoordinates and a postcode writer place bits straight into the leading modules. In modes 4
 * and 5, codeword 1 receives the mode. encodeText then turns the message into 6-bit codewords
 * through addCodeword, which tracks the active character set in charSet, savedCharSet and
 * shiftRemaining. addErrorCorrection must run last, because generateChecksum reads the data
 * codewords already written. Rendering goes doBarcodeOutput, then drawSymbol, then drawHexagon.
 */
package org.galteza.pdf2;

import java.util.StringTokenizer;

/** 
 * A MaxiCode two-dimensional barcode.
 * The symbol can be encoded in mode 2 (structured carrier message with a numeric postcode),
 * mode 3 (structured carrier message with an alphanumeric postcode), or modes 4 and 5
 * (standard symbols, with up to 93 or 77 codewords of message respectively). See the
 * {@link #MaxiCode(int, String, int, String) second constructor}
 * for details on the structured modes.
 * <p>Runs of nine digits in the message are stored using numeric compaction to make better use of the
 * available space.
 */
public class MaxiCode extends BarCode {

  /**
   * Geometry constants for drawHexagon: rowFactor (about 0.866) scales the vertical pitch between
   * rows and hexHeightFactor (about 1.1547) scales a hexagon's point-to-point height. At the
   * default height of 72, hexSize is 72/29, about 2.483, so rows sit about 2.150 apart.
   */
  private static final float hexHeightFactor = (float)(2.0 / Math.sqrt(3)), rowFactor = (float)(1.5 / Math.sqrt(3));
  
  // Row (upper bits) and column (lower 5 bits) of each module
  private static final int positions[] = {};
  
  // Antilog and log tables for GF(64)
  private static final int gfExp[] = {}, gfLog[] = {};

  /**
   * One byte per module: zero is white and any other value is black. setCodeword stores masked bit
   * values such as 0x20 rather than 1, so readers only test for zero. Codeword n covers indexes
   * (n-1)*6 to (n-1)*6+5, most significant bit first.
   */
  private byte[] modules;
  /**
   * charSet indexes charSets and decides how each character becomes a 6-bit value. savedCharSet is
   * the set restored when a temporary shift ends. shiftRemaining counts the codewords left before
   * that restore, and zero means no pending restore.
   */
  private int charSet, savedCharSet, shiftRemaining;

  /**
   * Message table read through getString by the index shown beside each entry. It is declared
   * before countryCodes so that it is already filled when countryCodes calls getString(2) during
   * static initialisation.
   */
  private static final String strings[] = {
    unmaskString(toXorChars("")), // 0
    unmaskString(toXorChars("")), // 1
    unmaskString(toXorChars("")), // 2
    unmaskString(toXorChars("")), // 3
    unmaskString(toXorChars("")), // 4
    unmaskString(toXorChars("")), // 5
    unmaskString(toXorChars("")), // 6
    unmaskString(toXorChars("")), // 7
    unmaskString(toXorChars("")), // 8
    unmaskString(toXorChars("")), // 9
    unmaskString(toXorChars("")), // 10
    unmaskString(toXorChars("")), // 11
    unmaskString(toXorChars("")), // 12
    unmaskString(toXorChars("")), // 13
    unmaskString(toXorChars("")), // 14
    unmaskString(toXorChars("")), // 15
    unmaskString(toXorChars("")), // 16
    unmaskString(toXorChars("")), // 17
    unmaskString(toXorChars("")), // 18
    unmaskString(toXorChars("")), // 19
    unmaskString(toXorChars("")), // 20
    unmaskString(toXorChars("")), // 21
    unmaskString(toXorChars("")), // 22
    unmaskString(toXorChars("")), // 23
    unmaskString(toXorChars("")), // 24
    unmaskString(toXorChars("")), // 25
    unmaskString(toXorChars("")), // 26
    unmaskString(toXorChars("")), // 27
    unmaskString(toXorChars("")), // 28
    unmaskString(toXorChars("")), // 29
    unmaskString(toXorChars("")), // 30
    unmaskString(toXorChars("")), // 31
    unmaskString(toXorChars("")), // 32
    unmaskString(toXorChars("")), // 33
    unmaskString(toXorChars(""))  // 34
  };
  
  /**
   * Resets the encoder state before each encoding; mode keeps its default of 0 until an encoder
   * sets it.
   */
  private void clear() {
    // The highest index setCodeword can write is 143*6+5 = 863, so every codeword fits in this
    // array.
    modules = new byte[864+1];
    charSet = savedCharSet = 0;
    shiftRemaining = 0;
  }
  
  /**
   * Construct a MaxiCode with the supplied set of modules. The MaxiCode will
   * not be able to provide any content information, only a raw array of 864 values.
   * @param modules an array of 864 values, one for each module in the barcode,
   * where zero is a white module and non-zero is a black module.
   */
  public MaxiCode(byte[] modules) {
    // clear() runs first, but its fresh array is replaced below. The caller's array object itself
    // is kept, so later changes to it show up when the symbol is drawn.
    clear();
    // Any length other than 864 is rejected, and a null array fails here with a
    // NullPointerException when its length is read.
    if (modules.length != 864)
      throw new IllegalArgumentException(getString(16));
    this.modules = modules;
  }

  /**
   * Shared starting point for the data constructors; it only resets the state.
   */
  private MaxiCode() {
    clear();
  }

  /**
   * Construct a MaxiCode with the supplied data. If the data begins with a structured message
   * header, the country code, class of service and postcode are read from it and the symbol is
   * encoded in mode 2 (numeric postcode) or mode 3 (alphanumeric postcode). Otherwise the data
   * is encoded in mode 5 if <code>hasModes</code> is true, or mode 4 if not.
   * @see #MaxiCode(int, String, int, String)
   * @throws IllegalArgumentException if the message is badly formatted or too long.
   */
  public MaxiCode(String data,boolean hasModes) {
    // Data starting with the structured header takes the mode 2/3 path; all other data is encoded
    // as plain text in mode 4 or 5.
    this();
    if (data.startsWith(getString(6))) {
      // With returnDelims set to true, each separator comes back as its own token. The reads below
      // rely on fields alternating with single separators, which is why some tokens are read and
      // discarded.
      StringTokenizer lexer = new StringTokenizer(data,"",true);
      // The first two tokens form messageType. The third token holds two leading characters that
      // stay in the text, followed by the postcode.
      String token = lexer.nextToken();
      String messageType = token + lexer.nextToken();
      String postcode = lexer.nextToken();
      lexer.nextToken(); // separator
      int country=0;
      int service=0;
      // A non-numeric country field is reported as IllegalArgumentException. Running out of tokens
      // instead throws NoSuchElementException from StringTokenizer, which is not caught.
      try {
        country = Integer.parseInt(lexer.nextToken());
        lexer.nextToken(); // separator
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException(getString(8));
      }
      try {
        service = Integer.parseInt(lexer.nextToken());
        lexer.nextToken(); // separator
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException(getString(7));
      }
      // The text message is rebuilt from the header tokens and the first two characters of the
      // postcode token. A postcode token shorter than two characters throws
      // StringIndexOutOfBoundsException. The country and service fields are not put back into the
      // text.
      String remainder = messageType + postcode.substring(0, 2);
      postcode = postcode.substring(2);
      String extra = "";
      // Every token after the service separator is appended, separators included, so the rest of
      // the input reaches encodeText unchanged.
      while (lexer.hasMoreTokens())
        extra += lexer.nextToken();
      remainder += extra;
      // A postcode that parses as an int selects mode 2; anything else selects mode 3. An
      // all-digit postcode above Integer.MAX_VALUE, such as "9999999999", therefore takes the mode
      // 3 path and is cut to six characters.
      try {
        Integer.parseInt(postcode);
        encodeNumericPostcode(service, postcode, country);
      }
      catch (NumberFormatException e) {
        encodePostcode(service, postcode, country);
      }
      // Runs after the postcode writer because addCodeword maps positions using the mode that
      // writer has just set.
      encodeText(remainder);
    }
    else {
      try {
        // mode must be set before encodeText, since addCodeword uses it to choose codeword offsets
        // and capacity. Codeword 1 carries the mode number in modes 4 and 5.
        mode = hasModes ? 5 : 4;
        setCodeword(1,mode);
        encodeText(data);
      }
      catch (NegativeArraySizeException e) {
        throw new IllegalArgumentException(getString(9)+mode+getString(5));
      }
    }
    // Always the last step, because the check codewords are computed from every codeword already
    // written.
    addErrorCorrection();
  }
  
  /**
   * Return the numeric country code for the specified country name, for use with
   * modes 2 and 3. The name is converted to upper-case before being looked up, and
   * one alternative name is substituted before lookup.
   * @throws IllegalArgumentException if the country is not known
   */
  public static final int getCountryCode(String n) {
    // Interning lets the loop below compare with ==. The table entries are interned by
    // unmaskString, and getString returns those same interned strings.
    n = n.toUpperCase().intern();
    // One input name is swapped for getString(2), which is itself an entry in countryCodes, so
    // both spellings find the same code.
    if (n==getString(1)) n = getString(2);
    // The array index is the numeric code, and null slots are codes with no name. Because n is
    // never null, a null slot cannot match, and the first matching index is returned.
    for (int i=0;i<countryCodes.length;i++)
      if (countryCodes[i]==n)
        return i;
    throw new IllegalArgumentException(getString(0)+n+"");
  }

  // Country names indexed by their numeric country code
  private static final String countryCodes[] = {
    null, null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null,
    null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")),
    unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null,
    unmaskString(toXorChars("")), null, null, null, null, null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null,
    null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, null, null,
    null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null,
    null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, null,
    null, unmaskString(toXorChars("")), null, null, null, null, null, null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null,
    null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, null, null, unmaskString(toXorChars("")),
    unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null,
    unmaskString(toXorChars("")), null, null, null, null, null, unmaskString(toXorChars("")), null, null, null, null, null, null, null, null,
    null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null,
    null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null,
    null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null,
    null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null,
    unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")),
    null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null,
    null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null,
    null, null, unmaskString(toXorChars("")), null, null, null, null, null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, unmaskString(toXorChars("")),
    null, null, null, null, null, null, unmaskString(toXorChars("")), null, null, null, null, null, null, null, unmaskString(toXorChars("")),
    null, null, null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null,
    null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), unmaskString(toXorChars("")), unmaskString(toXorChars("")),
    null, null, null, null, unmaskString(toXorChars("")), null, null, null, null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null,
    null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null,
    null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, null, unmaskString(toXorChars("")), null, null, null, null, null, null, null, unmaskString(toXorChars("")),
    null, null, null, null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null,
    null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, null, null, null, null, null, null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), unmaskString(toXorChars("")), unmaskString(toXorChars("")), unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, null, null, null, unmaskString(toXorChars("")), null, null, null, null, null,
    null, null, unmaskString(toXorChars("")), null, null, null, null, null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null,
    unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null,
    null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, unmaskString(toXorChars("")), unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null,
    unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, unmaskString(toXorChars("")), null, null, null, null, null, null,
    null, null, null, null, unmaskString(toXorChars("")), null, null, null, null, null, null, null, getString(2), null, null, null,
    null, null, null, null, unmaskString(toXorChars("")), null, null, null, null, null, unmaskString(toXorChars("")), null, null, null, null,
    null, null, null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")), null, null, null, unmaskString(toXorChars("")),
    null, unmaskString(toXorChars("")), null, unmaskString(toXorChars("")), null, null, null, null, null, null, null, null, null, null, null,
    null, null, unmaskString(toXorChars("")), null, null, null, null, null, unmaskString(toXorChars("")), null, null, null, null, unmaskString(toXorChars("")),
    null, null, null, unmaskString(toXorChars("")), null, null, unmaskString(toXorChars(""))
  };
  
  /**
   * Six character tables. A character's position within a table is the 6-bit value written for it.
   * Tables 0 to 4 are the targets of SHIFTA to SHIFTE, and table 5 is used for numeric compaction
   * values. Control characters such as SHIFTA, LATCHA or LOCK must appear in the active table, or
   * addCodeword throws.
   */
  private static final String charSets[] = {
    unmaskString(toXorChars("")),
    unmaskString(toXorChars("")),
    unmaskString(toXorChars("")),
    unmaskString(toXorChars("")),
    unmaskString(toXorChars("")),
    unmaskString(toXorChars(""))
  };
  
  // Shift and latch characters, placed in the private use area
  public static final char SHIFTA = 0xfff0,
                           SHIFTB = 0xfff1,
                           SHIFTC = 0xfff2,
                           SHIFTD = 0xfff3,
                           SHIFTE = 0xfff4,
               TWOSHIFTA = 0xfff5,
               THREESHIFTA = 0xfff6,
               LATCHA = 0xfff7,
               LATCHB = 0xfff8,
               LOCK = 0xfff9,
               GS = 0x001d;

  /**
   * The length of each generator array sets the number of check codewords that generateChecksum
   * writes.
   */
  private static final int primaryGenerator[] =  {};
  
  private static final int modeFourGenerator[] = {};
  
  private static final int modeFiveGenerator[] = {};
  
  /**
   * When true, encodeText replaces runs of nine digits before choosing shifts.
   */
  private boolean numericCompaction = true;
  private int mode;
  /**
   * drawSymbol scales every size from height, which setHeight leaves unchanged; width only moves
   * the symbol horizontally.
   */
  private float height = 72;
  private float width = 80;
  
  /**
   * Construct a structured carrier MaxiCode. If the postal code is numeric the symbol is
   * encoded in mode 2, otherwise in mode 3 with the first six characters of the postal code.
   * <p>
   * <code>countryCode</code> may be obtained with {@link #getCountryCode getCountryCode()}.
   * @param classOfService the class of service, an integer within the range [0,999]
   * @param postalCode a numeric postal code of up to 9 digits, or an alphanumeric postal code
   * @param countryCode a number between 0 and 999 identifying the country to deliver to
   * @param message the text message to encode after the structured data
   * @throws IllegalArgumentException if values are out-of-range
   */
  public MaxiCode(int classOfService, String postalCode, int countryCode, String message) {
    // The postcode type decides the mode, just as in the string constructor. The postcode bits,
    // the mode and the message are all written before addErrorCorrection, which needs them in
    // place.
    this();
    try {
      Integer.parseInt(postalCode);
      encodeNumericPostcode(classOfService,postalCode,countryCode);
    }
    catch (NumberFormatException fall) {
      encodePostcode(classOfService,postalCode,countryCode);
    }
    encodeText(message);
    addErrorCorrection();
  }

  private void encodeText(String s) {
    // Message position counter handed to addCodeword, which maps it to a codeword number. Shift,
    // latch and pad codewords use positions too, so it can run ahead of i.
    int addAt = 0;

    // Replace each run of nine digits with a numeric compaction marker and five 6-bit values
    if (numericCompaction) {
      // The bound keeps nine characters available from i. After a replacement, s is three
      // characters shorter and the scan goes on from i+1 in the new string.
      for (int i=0;i<s.length()-8;i++) {
        int end = i+9;
        boolean numeric=true;
        for (int j=i;j<end&& numeric;j++)
          numeric = Character.isDigit(s.charAt(j));
        if (numeric) {
          // Nine digits are at most 999,999,999, which is below 2^30, so the value fits in five
          // 6-bit groups. For example, 123456789 splits into 7, 22, 60, 52 and 21, because 7*2^24
          // + 22*2^18 + 60*2^12 + 52*64 + 21 = 123456789.
          int number = Integer.parseInt(s.substring(i,end));
          StringBuffer buf = new StringBuffer(s.length());
          buf.append(s.substring(0,i));
          // When addCodeword sees this marker it switches to charSet 5 with shiftRemaining 5. The
          // five values that follow are looked up in charSets[5], and the previous set returns
          // after the fifth.
          buf.append('\ufffb');
          buf.append((char)((number>>24) & 0x3f));
          buf.append((char)((number>>18) & 0x3f));
          buf.append((char)((number>>12) & 0x3f));
          buf.append((char)((number>>6) & 0x3f));
          buf.append((char)((number>>0) & 0x3f));
          buf.append(s.substring(i+9));
          s=buf.toString();
        }
      }
    }

    char c;
    int length = s.length();
    for (int i=0;i<length;i++) {
      c = s.charAt(i);
      // A character already in the active set needs no shift or latch and is written directly
      // below.
      if (charSets[charSet].indexOf(c) >= 0) {
        // Current character set can encode this character
      }
      else {
        // Choose a shift or latch based on the following characters
        char c1 = i+1<length ? s.charAt(i+1) : 0;
        // Look-ahead characters past the end of s are 0, which lets the run tests below treat the
        // end of the text as a break in the run.
        char c2 = i+2<length ? s.charAt(i+2) : 0;
        char c3 = i+3<length ? s.charAt(i+3) : 0;
        char c4 = i+4<length ? s.charAt(i+4) : 0;
        // In set 1, a run of set-0 characters picks the cheapest switch. A run of three followed
        // by a set-1 character gets THREESHIFTA, which covers exactly those three. A run of four
        // gets LATCHA. A run of exactly two gets TWOSHIFTA, and a single character gets SHIFTA.
        if (charSet==1 && charSets[0].indexOf(c) >= 0) {
          if (charSets[0].indexOf(c1) >= 0) {
            if (charSets[0].indexOf(c2) >= 0) {
              if (charSets[1].indexOf(c3) >= 0)
                addCodeword(THREESHIFTA, addAt++);
              else if (charSets[0].indexOf(c3) >= 0)
                addCodeword(LATCHA, addAt++);
              else if (charSets[1].indexOf(c4) >= 0)
                addCodeword(THREESHIFTA, addAt++);
              else
                addCodeword(LATCHA, addAt++);
            }
            else
              addCodeword(TWOSHIFTA, addAt++);
          }
          else
            addCodeword(SHIFTA, addAt++);
        }
        else if (charSet==0 && charSets[1].indexOf(c) >= 0 && charSets[1].indexOf(c1) >= 0) {
          // In set 0 with c and c1 both in set 1: if c1 and c2 are also in set 0, one SHIFTB for c
          // is enough. Otherwise the set is latched to 1.
          if (charSets[0].indexOf(c1) >= 0 && charSets[0].indexOf(c2) >= 0)
            addCodeword(SHIFTB, addAt++);
          else
            addCodeword(LATCHB, addAt++);
        }
        else if (charSets[0].indexOf(c) >= 0) 
          addCodeword(SHIFTA, addAt++);
        else if (charSets[1].indexOf(c) >= 0) 
          addCodeword(SHIFTB, addAt++);
        else if (charSets[2].indexOf(c) >= 0) {
          // Sets 2 to 4 are reached only by a shift. When the next three characters stay in the
          // same set, LOCK follows. LOCK is written while the shift is active, and addCodeword
          // then clears shiftRemaining without restoring, so the shifted set stays active.
          addCodeword(SHIFTC, addAt++);
          if (charSets[2].indexOf(c1) >= 0 && charSets[2].indexOf(c2) >= 0 && charSets[2].indexOf(c3) >= 0)
            addCodeword(LOCK, addAt++);
        }
        else if (charSets[3].indexOf(c) >= 0) {
          addCodeword(SHIFTD, addAt++);
          if (charSets[3].indexOf(c1) >= 0 && charSets[3].indexOf(c2) >= 0 && charSets[3].indexOf(c3) >= 0)
            addCodeword(LOCK, addAt++);
        }
        else if (charSets[4].indexOf(c) >= 0) {
          addCodeword(SHIFTE, addAt++);
          if (charSets[4].indexOf(c1) >= 0 && charSets[4].indexOf(c2) >= 0 && charSets[4].indexOf(c3) >= 0)
            addCodeword(LOCK, addAt++);
        }
      }
      // The character is written after any shift, latch or LOCK codewords, in the set they
      // selected. If c is in none of the tables, no switch is chosen and addCodeword throws
      // IllegalArgumentException.
      addCodeword(c, addAt++);
    }

    // Pad until the symbol is full
    try {
      // Pad codewords fill every remaining position. addCodeword throws before writing once
      // capacity is reached, so the loop ends without overrunning the data area.
      while (true) {
        addCodeword('\ufffc', addAt++);
        length++;
      }
    }
    catch (NegativeArraySizeException e) {
      return;
    }
  }

  /**
   * Write the specified value, in the range [0,63], to the codeword at the specified
   * offset in the range [1,144].
   */
  private void setCodeword(int offset,int value) {
    // Codewords are numbered from 1, and a value must fit in 6 bits.
    if (offset<1 || offset>144)
      throw new IllegalArgumentException(getString(12)+offset+getString(14));
    if (value<0 || value>63)
      throw new IllegalArgumentException(getString(15)+value+getString(13));
    // Each of the six modules receives its masked bit. For example, codeword 2 with value 5
    // (binary 000101) puts 0x04 in modules[9] and 0x01 in modules[11], and zeros in indexes 6, 7,
    // 8 and 10.
    offset = (offset-1)*6;
    modules[offset++] = (byte)(value & 0x20);
    modules[offset++] = (byte)(value & 0x10);
    modules[offset++] = (byte)(value & 0x08);
    modules[offset++] = (byte)(value & 0x04);
    modules[offset++] = (byte)(value & 0x02);
    modules[offset++] = (byte)(value & 0x01);
  }
  
  /**
   * Set the module at the specified 1-based offset to 1 if value is non-zero, or 0 otherwise.
   */
  private void setBit(int offset,int value) {
    // Offsets are 1-based, so setBit(1, ...) writes modules[0], the top bit of codeword 1. The bit
    // numbers used by the structured-mode writers therefore address the same modules as codewords
    // 1 to 10.
    modules[offset-1] = (byte)(value != 0 ? 1 : 0);
  }
  
  /**
   * Read the specified codeword in the range [1,144].
   * @return the codeword value in the range [0,63], or 0 if the offset is out of range
   */
  private int getCodeword(int offset) {
    // Returning 0 out of range allows generateChecksum to read one slot past its register. That
    // value is overwritten straight afterwards.
    if (offset<1 || offset>144)
      return 0;
    offset = (offset-1)*6;
    return (modules[offset++]==0 ? 0 : 0x20) + 
           (modules[offset++]==0 ? 0 : 0x10) + 
           (modules[offset++]==0 ? 0 : 0x08) + 
           (modules[offset++]==0 ? 0 : 0x04) + 
           (modules[offset++]==0 ? 0 : 0x02) + 
           (modules[offset++]==0 ? 0 : 0x01) ;
  }
  
  /**
   * Write the codeword for the character <code>c</code> at message position <code>off</code>
   * (0 for the first character, 1 for the second and so on), then update the current
   * character set for any shift or latch. Throws a NegativeArraySizeException when the
   * symbol is full.
   */
  private void addCodeword(char c,int off) {
    int i;
    String s;
    // The character's index in the active set is the value written. A character missing from that
    // set raises IllegalArgumentException, with its hex code and the set number in the message.
    if ((i = charSets[charSet].indexOf(c)) < 0) {
      s = getString(20) + Integer.toHexString(c) + getString(24) + c + getString(25) + charSet;
      throw new IllegalArgumentException(s);
    }
    // Modes 2 and 3 map message positions 0 to 83 to codewords 21 to 104. Modes 4 and 5 put the
    // first nine positions in codewords 2 to 10, after the mode codeword, and continue from
    // codeword 21. Mode 4 ends at position 92 (codeword 104) and mode 5 at position 76 (codeword
    // 88), which is just before their check codewords at 105 and 89.
    if (mode==2 || mode==3) {
      if (off >= 84) {
        throw new NegativeArraySizeException();
      }
      off += 21;
    }
    else if (mode==4) {
      if (off < 9)
        off += 2;
      else if (off >= 93)
        throw new NegativeArraySizeException();
      else
        off += 12;
    }
    else if (mode==5){
      if (off < 9)
        off += 2;
      else if (off >= 77)
        throw new NegativeArraySizeException();
      else
        off += 12;
    }
    // Writing before the state change means a shift or latch codeword is itself encoded in the set
    // that was active when it was chosen.
    setCodeword(off, i);
    
    // The countdown runs once for each codeword written while a shift is pending. For SHIFTB,
    // shiftRemaining becomes 1, and the next character brings it to 0 and restores savedCharSet.
    // Writing LOCK instead ends the countdown without restoring.
    if (shiftRemaining > 0) {
      shiftRemaining--;
      if (c==LOCK)
        shiftRemaining = 0; // keep the shifted character set
      else if (shiftRemaining == 0) // shift finished, restore the previous set
        charSet = savedCharSet;
    }
    // Compaction values are raw 6-bit numbers and change no state. The return from set 5 comes
    // through the countdown above after the fifth value.
    if (charSet==5) {
      s = getString(26) + Integer.toBinaryString(i);
      s.substring(s.length() - 5);
    }
    else if (c==LATCHA) {
      // Latches change the set with no pending restore, so any shift countdown that was active is
      // dropped.
      s = getString(21);
      charSet=0;
      shiftRemaining=0;
    }
    else if (c==LATCHB) {
      s = getString(19);
      charSet=1;
      shiftRemaining=0;
    }
    else if (c==SHIFTA) {
      // Shifts remember the current set so the countdown can restore it. TWOSHIFTA and THREESHIFTA
      // work the same way, with counts of 2 and 3.
      s = getString(30);
      savedCharSet = charSet;
      charSet=0;
      shiftRemaining=1;
    }
    else if (c==TWOSHIFTA) {
      s = getString(32);
      savedCharSet = charSet;
      charSet=0;
      shiftRemaining=2;
    }
    else if (c==THREESHIFTA) {
      s = getString(23);
      savedCharSet = charSet;
      charSet=0;
      shiftRemaining=3;
    }
    else if (c==SHIFTB) {
      s = getString(22);
      savedCharSet = charSet;
      charSet=1;
      shiftRemaining=1;
    }
    else if (c==SHIFTC) {
      s = getString(31);
      savedCharSet = charSet;
      charSet=2;
      shiftRemaining=1;
    }
    else if (c==SHIFTD) {
      s = getString(29);
      savedCharSet = charSet;
      charSet=3;
      shiftRemaining=1;
    }
    else if (c==SHIFTE) {
      s = getString(34);
      savedCharSet=charSet;
      charSet=4;
      shiftRemaining=1;
    }
    else if (c=='\ufffc') { // pad
      s = getString(33);
    }
    else if (c=='\ufffb') { // start numeric compaction
      // Five values follow the marker, so the countdown of 5 returns to the saved set exactly
      // after them.
      s = getString(28);
      savedCharSet=charSet;
      charSet=5;
      shiftRemaining=5;
    }
    else if (c=='\ufffa') {
      s = getString(27);
    }
    else {
      s = "";
      s += c + "";
    }
  }
  
  /**
   * Generate the error correction codewords.
   */
  private void addErrorCorrection() {
    // The primary checks cover codewords 1 to 10 and are written contiguously from 11. The
    // secondary data is split into two interleaved streams: odd codewords from 21 and even
    // codewords from 22, stride 2. Their checks start at 105/106 in modes 2 to 4 and at 89/90 in
    // mode 5. With mode 0, only the primary call runs.
    generateChecksum(1, 11, 1, primaryGenerator);
    if (mode == 2 || mode == 3 || mode == 4) {
      generateChecksum(21, 105, 2, modeFourGenerator);
      generateChecksum(22, 106, 2, modeFourGenerator);
    }
    else if (mode == 5) {
      generateChecksum(21, 89, 2, modeFiveGenerator);
      generateChecksum(22, 90, 2, modeFiveGenerator);
    }
  }
  
  // Multiply two elements of GF(64)
  private int multiplyGF(int a,int b) {
    // Zero has no logarithm, so a zero factor returns 0. Nonzero elements multiply by adding
    // logarithms modulo 63; for example, logs 40 and 30 sum to 70, which wraps to 7 and returns
    // gfExp[7].
    if (a*b != 0) {
      int sum = gfLog[a] + gfLog[b];
      if (sum >= 63)
        sum -= 63;
      return gfExp[sum];
    }
    else
      return 0;
  }
  
  /**
   * Computes check codewords by polynomial division over GF(64), using the check codewords as a
   * shift register. step is the first data codeword, firstChk the first check codeword and lastChk
   * the stride between codewords of one stream. In mode 4, the odd stream runs over 21, 23, up to
   * 103 (42 codewords), with checks from 105.
   */
  private void generateChecksum(int step,int firstChk,int lastChk,int generator[]) {
    int chkSize = generator.length;
    // The register must start at zero, because its cells are read as running state below.
    for (int n=firstChk;n<firstChk+chkSize;n+=lastChk)
      setCodeword(n,0);
    for (int pos=step;pos<firstChk;pos+=lastChk) {
      // Feedback is the head of the register XOR the next data codeword. Each cell then takes the
      // following cell's value plus b times its generator coefficient.
      int b = getCodeword(firstChk) ^ getCodeword(pos);
      for (int i=0;i<chkSize;i++) {
        setCodeword(firstChk+i*lastChk, getCodeword(firstChk + lastChk*(i+1)) ^ multiplyGF(b,generator[i]));
      }
      // The final cell has no following cell, so it keeps only b times the last coefficient. This
      // replaces the value taken from one slot past the register.
      setCodeword(firstChk+(chkSize-1)*lastChk, multiplyGF(b,generator[chkSize-1]));
    }
  }

  // Write the class of service, country code and mode shared by modes 2 and 3
  private void setCoordinates(int classOfService, int countryCode) {
    // Both values must fit in 10 bits; the upper bound of 999 is below 1024.
    if (classOfService<0 || classOfService>999)
      throw new IllegalArgumentException(getString(4));
    if (countryCode<0 || countryCode>999)
      throw new IllegalArgumentException(getString(3));
    // The class-of-service bits are split across modules 55 to 60 (high six bits) and 49 to 52
    // (low four bits).
    setBit(55,classOfService & 0x200);
    setBit(56,classOfService & 0x100);
    setBit(57,classOfService & 0x80);
    setBit(58,classOfService & 0x40);
    setBit(59,classOfService & 0x20);
    setBit(60,classOfService & 0x10);
    setBit(49,classOfService & 0x08);
    setBit(50,classOfService & 0x04);
    setBit(51,classOfService & 0x02);
    setBit(52,classOfService & 0x01);
    // The ten country-code bits land in modules 53-54, 43-48 and 37-38.
    setBit(53,countryCode & 0x200);
    setBit(54,countryCode & 0x100);
    setBit(43,countryCode & 0x80);
    setBit(44,countryCode & 0x40);
    setBit(45,countryCode & 0x20);
    setBit(46,countryCode & 0x10);
    setBit(47,countryCode & 0x08);
    setBit(48,countryCode & 0x04);
    setBit(37,countryCode & 0x02);
    setBit(38,countryCode & 0x01);
    // The mode goes into modules 3 to 6, the low four bits of codeword 1, so callers must set mode
    // first. For mode 2 these bits are 0, 0, 1, 0.
    setBit(3,mode & 0x08);
    setBit(4,mode & 0x04);
    setBit(5,mode & 0x02);
    setBit(6,mode & 0x01);
  }

  // Write structured information with an alphanumeric postcode (mode 3)
  private void encodePostcode(int classOfService, String postcode, int countryCode) {
    // Set before setCoordinates, which writes the mode into codeword 1.
    mode = 3;
    // Short postcodes are padded with spaces and long ones cut to six characters. The padding is
    // then checked against set 0 like any other character.
    while (postcode.length() < 6)
      postcode = postcode + " ";
    postcode = postcode.substring(0, 6);
    for (int i=0;i<6;i++)
      if (charSets[0].indexOf(postcode.charAt(i))<0)
        throw new IllegalArgumentException(getString(10)+postcode+getString(11));
    setCoordinates(classOfService, countryCode);
    // Each character's 6-bit index in set 0 is spread over six modules, with high bits first.
    // Character 0 goes to modules 39-42 and 31-32, and each later character moves down the table.
    // The last character's low bits land in modules 1 and 2, the top of codeword 1.
    setBit( 39, charSets[0].indexOf(postcode.charAt(0)) & 0x20);
    setBit( 40, charSets[0].indexOf(postcode.charAt(0)) & 0x10);
    setBit( 41, charSets[0].indexOf(postcode.charAt(0)) & 0x08);
    setBit( 42, charSets[0].indexOf(postcode.charAt(0)) & 0x04);
    setBit( 31, charSets[0].indexOf(postcode.charAt(0)) & 0x02);
    setBit( 32, charSets[0].indexOf(postcode.charAt(0)) & 0x01);
    setBit( 33, charSets[0].indexOf(postcode.charAt(1)) & 0x20);
    setBit( 34, charSets[0].indexOf(postcode.charAt(1)) & 0x10);
    setBit( 35, charSets[0].indexOf(postcode.charAt(1)) & 0x08);
    setBit( 36, charSets[0].indexOf(postcode.charAt(1)) & 0x04);
    setBit( 25, charSets[0].indexOf(postcode.charAt(1)) & 0x02);
    setBit( 26, charSets[0].indexOf(postcode.charAt(1)) & 0x01);
    setBit( 27, charSets[0].indexOf(postcode.charAt(2)) & 0x20);
    setBit( 28, charSets[0].indexOf(postcode.charAt(2)) & 0x10);
    setBit( 29, charSets[0].indexOf(postcode.charAt(2)) & 0x08);
    setBit( 30, charSets[0].indexOf(postcode.charAt(2)) & 0x04);
    setBit( 19, charSets[0].indexOf(postcode.charAt(2)) & 0x02);
    setBit( 20, charSets[0].indexOf(postcode.charAt(2)) & 0x01);
    setBit( 21, charSets[0].indexOf(postcode.charAt(3)) & 0x20);
    setBit( 22, charSets[0].indexOf(postcode.charAt(3)) & 0x10);
    setBit( 23, charSets[0].indexOf(postcode.charAt(3)) & 0x08);
    setBit( 24, charSets[0].indexOf(postcode.charAt(3)) & 0x04);
    setBit( 13, charSets[0].indexOf(postcode.charAt(3)) & 0x02);
    setBit( 14, charSets[0].indexOf(postcode.charAt(3)) & 0x01);
    setBit( 15, charSets[0].indexOf(postcode.charAt(4)) & 0x20);
    setBit( 16, charSets[0].indexOf(postcode.charAt(4)) & 0x10);
    setBit( 17, charSets[0].indexOf(postcode.charAt(4)) & 0x08);
    setBit( 18, charSets[0].indexOf(postcode.charAt(4)) & 0x04);
    setBit( 7, charSets[0].indexOf(postcode.charAt(4)) & 0x02);
    setBit( 8, charSets[0].indexOf(postcode.charAt(4)) & 0x01);
    setBit( 9, charSets[0].indexOf(postcode.charAt(5)) & 0x20);
    setBit( 10,charSets[0].indexOf(postcode.charAt(5)) & 0x10);
    setBit(11,charSets[0].indexOf(postcode.charAt(5)) & 0x08);
    setBit(12,charSets[0].indexOf(postcode.charAt(5)) & 0x04);
    setBit(1,charSets[0].indexOf(postcode.charAt(5)) & 0x02);
    setBit(2,charSets[0].indexOf(postcode.charAt(5)) & 0x01);
  }

  // Write structured information with a numeric postcode (mode 2)
  private void encodeNumericPostcode(int classOfService, String postcode, int countryCode) {
    mode=2;
    String data = postcode;
    // For country code 840 with a five-character postcode, the suffix getString(18) is appended
    // before the length check.
    if(countryCode == 840 && data.length() == 5)
    {
      data = data + getString(18);
    }
    // Nine digits is the longest postcode whose value fits in 30 bits: 999,999,999 is below 2^30.
    if (data.length() > 9)
      throw new IllegalArgumentException(getString(10)+data+getString(17));
    int len = data.length();
    int intvalue = Integer.parseInt(data);
    setCoordinates(classOfService, countryCode);
    // The digit count goes in modules 39-42 and 31-32. Because it is stored separately from the
    // value, "01234" and "1234" differ only in this field.
    setBit(39,len & 0x20);
    setBit(40,len & 0x10);
    setBit(41,len & 0x08);
    setBit(42,len & 0x04);
    setBit(31,len & 0x02);
    setBit(32,len & 0x01);
    // The value's 30 bits follow from bit 29 down. For example, 12345 (0x3039) sets modules 13,
    // 14, 9, 10, 11 and 2, because 8192+4096+32+16+8+1 = 12345.
    setBit(33,intvalue & 0x20000000);
    setBit(34,intvalue & 0x10000000);
    setBit(35,intvalue & 0x08000000);
    setBit(36,intvalue & 0x04000000);
    setBit(25,intvalue & 0x02000000);
    setBit(26,intvalue & 0x01000000);
    setBit(27,intvalue & 0x00800000);
    setBit(28,intvalue & 0x00400000);
    setBit(29,intvalue & 0x00200000);
    setBit(30,intvalue & 0x00100000);
    setBit(19,intvalue & 0x00080000);
    setBit(20,intvalue & 0x00040000);
    setBit(21,intvalue & 0x00020000);
    setBit(22,intvalue & 0x00010000);
    setBit(23,intvalue & 0x00008000);
    setBit(24,intvalue & 0x00004000);
    setBit(13,intvalue & 0x00002000);
    setBit(14,intvalue & 0x00001000);
    setBit(15,intvalue & 0x00000800);
    setBit(16,intvalue & 0x00000400);
    setBit(17,intvalue & 0x00000200);
    setBit(18,intvalue & 0x00000100);
    setBit(7, intvalue & 0x00000080);
    setBit(8, intvalue & 0x00000040);
    setBit(9, intvalue & 0x00000020);
    setBit(10,intvalue & 0x00000010);
    setBit(11,intvalue & 0x00000008);
    setBit(12,intvalue & 0x00000004);
    setBit(1, intvalue & 0x00000002);
    setBit(2, intvalue & 0x00000001);
  }
  
  /**
   * Set the width with which this MaxiCode will be rendered. The symbol is
   * centered horizontally within this width.
   */
  public void setWidth(float w) {
    // Only moves the horizontal centering in drawSymbol; module sizes depend on height alone.
    width = w;
  }
  
  /**
   * Has no effect - the height of a MaxiCode is fixed.
   * @see #setWidth
   */
  public void setHeight(float h) {}

  public float getWidth() {
    return width;
  }

  public float getHeight() {
    return height;
  }

  protected void doBarcodeOutput(Object canvas) {
    // The canvas must be a PDFCanvas, or the cast throws ClassCastException. Drawing starts at
    // half the height.
    drawSymbol((PDFCanvas)canvas,0,height/2);
  }
  
  float drawSymbol(PDFCanvas canvas,float x,float y) {
    // Centers a symbol about 1.0344 heights wide inside width. With the defaults, x moves by
    // (80-74.48)/2 + 72/58, about 4.0, and y moves down by 72/1.9417, about 37.1.
    x += (width - height*1.0344f)/2 + height/58;
    y -= height/1.9417f;
    PDFStyle style = new PDFStyle();
    style.setFillColor(CMYKColorSpace.BLACK);
    canvas.setStyle(style);
    // Filled circles of decreasing radius alternate black and white around one center, each
    // painted over the last, which leaves concentric rings. The radii scale with height/72, so at
    // the default height they equal the listed numbers.
    canvas.drawCircle(x+14*height/29,y+17*rowFactor*height/29,10.97f*height/72);
    style.setFillColor(CMYKColorSpace.WHITE);
    canvas.setStyle(style);
    canvas.drawCircle(x+14*height/29,y+17*rowFactor*height/29,9.0708f*height/72);
    style.setFillColor(CMYKColorSpace.BLACK);
    canvas.setStyle(style);
    canvas.drawCircle(x+14*height/29,y+17*rowFactor*height/29,7.1716f*height/72);
    style.setFillColor(CMYKColorSpace.WHITE);
    canvas.setStyle(style);
    canvas.drawCircle(x+14*height/29,y+17*rowFactor*height/29,5.2724f*height/72);
    style.setFillColor(CMYKColorSpace.BLACK);
    canvas.setStyle(style);
    canvas.drawCircle(x+14*height/29,y+17*rowFactor*height/29,3.3448f*height/72);
    style.setFillColor(CMYKColorSpace.WHITE);
    canvas.setStyle(style);
    canvas.drawCircle(x+14*height/29,y+17*rowFactor*height/29,1.4456f*height/72);
    style.setFillColor(CMYKColorSpace.BLACK);
    canvas.setStyle(style);
    // Each black module is placed using positions, where the upper bits give the row and the low
    // five bits give the column (0 to 31).
    for (int i=0;i<864;i++)
      if (modules[i] != 0)
        drawHexagon(canvas,x,y,positions[i] >> 5,positions[i] & 0x1F,height);

    // Fixed orientation modules
    drawHexagon(canvas,x,y,0,28,height);
    // These modules are drawn black whatever the encoded data, after the data modules.
    drawHexagon(canvas,x,y,0,29,height);
    drawHexagon(canvas,x,y,9,10,height);
    drawHexagon(canvas,x,y,9,11,height);
    drawHexagon(canvas,x,y,10,11,height);
    drawHexagon(canvas,x,y,15,7,height);
    drawHexagon(canvas,x,y,16,8,height);
    drawHexagon(canvas,x,y,16,20,height);
    drawHexagon(canvas,x,y,17,20,height);
    drawHexagon(canvas,x,y,22,10,height);
    drawHexagon(canvas,x,y,23,10,height);
    drawHexagon(canvas,x,y,22,17,height);
    drawHexagon(canvas,x,y,23,17,height);
    // The returned value is the vertical space the symbol uses.
    return height;
  }

  private void drawHexagon(PDFCanvas canvas,float x,float y,float row,float col,float height) {
    // A module pitch is height/29; at height 72 that is about 2.483, with rows about 2.150 apart.
    float hexSize = height/29;
    float offset = rowFactor * hexSize;
    float dist = hexHeightFactor * hexSize;
    // Dividing by 2.4 gives a hexagon about 0.83 of the pitch wide, which leaves a gap between
    // neighbours. At height 72 the half-width is about 1.034 and the half-height about 1.195.
    float factor = 2.4f;
    // Odd rows are offset by half a module
    if (row % 2 == 1) col += 0.5;
    x += col*hexSize;
    // y grows as the row number falls, so row 0 is placed farthest from the starting y.
    y += (33-row)*offset;
    // A pointed-top hexagon: the top and bottom vertices sit on the center line and the other four
    // are at half height.
    canvas.pathMove(x,y-dist/factor);
    canvas.pathLine(x+hexSize/factor,y-dist/factor/2);
    canvas.pathLine(x+hexSize/factor,y+dist/factor/2);
    canvas.pathLine(x,y+dist/factor);
    canvas.pathLine(x-hexSize/factor,y+dist/factor/2);
    canvas.pathLine(x-hexSize/factor,y-dist/factor/2);
    canvas.pathPaint();
  }

  private static char[] toXorChars(String s)
  {
    char[] value;
    // toCharArray returns a new array, so the XOR below does not change s.
    value = s.toCharArray();
    // When the array holds fewer than two characters, only its first element is XORed with 0x17.
    if (value.length < 2)
      value[0] ^= 0x17; 
    return value;
  }

  private static String getString(int i)
  {
    // An index outside strings throws ArrayIndexOutOfBoundsException.
    return strings[i];
  }

  private static String unmaskString(char s[])
  {
    char[] xor = {
      0x17,
      0x74,
      0x3d,
      0x45,
      0x17
    };
    // Each character is XORed with the key entry at its position modulo 5, changing the passed
    // array in place.
    for (int i=0, l=s.length; i < l; i++)
    {
      s[i] ^= xor[i%5];
    }
    // Interning lets getCountryCode match table entries with ==.
    return new String(s).intern();
  }
}
