/*
 * Static string helpers: comma-aware splitting, joining, substring replacement, numbered
 * placeholder substitution, text wrapping and padding, date parsing across several formats,
 * calendar time-zone shifting, locale-specific quote conversion, and line-break lookup through a
 * per-character class table. Text used by the date, time-zone and quote code is held in the
 * strings array and the dateFormats patterns, both built at class load by passing char arrays
 * through stringToChars and then decryptString. parseDate reuses the shared dateFormats instances
 * and sets each one non-lenient before parsing. breakBetweenCode and canBreakBetween read
 * charClasses, which the static block fills once when the class loads.
 */
package org.galteza.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public final class MetaString {

/**
 * Built at class load; indices 0 to 15 are language prefixes tested in quotes, 16 is the fallback
 * zone ID in moveTimeZone, 17 is the first, US-locale pattern in parseDate, and 18 is the default
 * offset text in parseDate.
 */
private static String[] strings = new String[] { decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars("")),decryptString(stringToChars(""))
};

/**
 * The date formats tried, after a US-locale format, by the parseDate method.
 */
private static final DateFormat[] dateFormats = new DateFormat[] { 
   new SimpleDateFormat(decryptString(stringToChars(""))),
   new SimpleDateFormat(decryptString(stringToChars(""))),
   new SimpleDateFormat(decryptString(stringToChars(""))),
   new SimpleDateFormat(decryptString(stringToChars(""))),
   new SimpleDateFormat(decryptString(stringToChars(""))),
   new SimpleDateFormat(decryptString(stringToChars(""))),
   new SimpleDateFormat(decryptString(stringToChars(""))),
   DateFormat.getInstance(),
   DateFormat.getDateTimeInstance(),
   DateFormat.getDateInstance()
};

/**
 * Needs at least one element, since bits[0] is read unconditionally; later elements go through
 * string concatenation, so a null there becomes "null" while a null first element throws.
 */
public static String join(String joiner, Object[] bits) {
   String out = bits[0].toString();
   for (int i=1;i<bits.length;i++) {
      out = out+joiner+bits[i];
   }
   return out;
}

/**
 * delim is a set of single delimiter characters, and StringTokenizer drops empty tokens, so "a,,b"
 * with "," gives [a, b].
 */
public static String[] split(String t, String delim) {
   java.util.Vector v = new java.util.Vector();
   StringTokenizer st = new StringTokenizer(t, delim);
   while (st.hasMoreTokens()) {
      v.add(st.nextToken());
   }
   return (String[])v.toArray(new String[0]);
}

/**
 * Splits only at commas outside single quotes, double quotes and parentheses, trimming whitespace
 * round each field; for example a, "b,c", f(x,y) gives three fields. With stripquotes, a field
 * starting with a quote loses its first and last characters, without checking that the last is a
 * quote.
 */
public static String[] split(String t, boolean stripquotes) {
   int open = 0;
   int from = 0;
   boolean inD = false;
   boolean inS = false;
   char c;
   List v = new ArrayList();
   for (int i=0;i<t.length();i++) {
      c = t.charAt(i);
      // A top-level comma ends the current field; from then moves past the comma so the next field
      // starts there.
      if (c == ',' && open == 0 && !inD && !inS) {
         int to = i;
         while (Character.isWhitespace(t.charAt(to-1))) {
            to--;
         }
         while (Character.isWhitespace(t.charAt(from))) {
            from++;
         }
         if (stripquotes) {
            char f = t.charAt(from);
            if (f == '"' || f == '\'') {
               from++;
               to--;
            }
         }
v.add(t.substring(from, to));

         from = i+1;
      }
      else if (c == '\'' && !inD) {
         inS = !inS;
      }
      else if (c == '"' && !inS) {
         inD = !inD;
      }
      else if (c == '(' && !inS && !inD) {
         open++;
      }
      else if (c == ')' && !inS && !inD) {
         open--;
      }
   }
   // The last field is trimmed with bounds checks, so a trailing comma or an empty input yields a
   // final empty string.
   int to = t.length();
   while (to > from && Character.isWhitespace(t.charAt(to-1))) {
      to--;
   }
   while (from < to && Character.isWhitespace(t.charAt(from))) {
      from++;
   }
   if (stripquotes && from < to) {
      char f = t.charAt(from);
      if (f == '"' || f == '\'') {
         from++;
         to--;
      }
   }
    v.add(t.substring(from, to));

    return (String[])v.toArray(new String[0]);
}

/**
 * Tries a US-locale pattern first, then each entry of dateFormats in order, and returns the first
 * date that consumes the whole input, or null if none does.
 */
public static java.util.Date parseDate(String t) {
   DateFormat[] fmts = new DateFormat[dateFormats.length+1];
   System.arraycopy(dateFormats, 0, fmts, 1, dateFormats.length);
   fmts[0] = new SimpleDateFormat(strings[17], Locale.US);
   fmts[0].setTimeZone(TimeZone.getDefault());
   java.util.Date d = null;
   int i;
   // Slashes and dots become dashes before parsing, so every pattern tried must be written with
   // dashes.
   while ((i=t.indexOf('/')) >= 0) {
      t = t.substring(0, i)+'-'+t.substring(i+1);
   } 
   while ((i=t.indexOf('.')) >= 0) {
      t = t.substring(0, i)+'-'+t.substring(i+1);
   }
   for (int f=0;f<fmts.length;f++) {
      try {
         ParsePosition pos = new ParsePosition(0);
         fmts[f].setLenient(false);
         d = fmts[f].parse(t, pos);
         String s = t;
         // Only the first two formats accept a trailing numeric offset of one to six characters,
         // such as "+05:30" or "+0530". Any exception, including one from a malformed suffix or a
         // failed parse, counts as that format failing.
         if (f < 2 && (t.length()-pos.getIndex()) > 0 && (t.length()-pos.getIndex()) <= 6) {
            String tz = t.substring(pos.getIndex());
            s = t.substring(0, pos.getIndex());
            if (tz.equals("")) {
               tz = strings[18];
            }
            else if (tz.charAt(3) == ':') {
               tz = tz.substring(0,3)+tz.substring(4);
            }
            String minutes = tz.substring(3);
            String hours = tz.substring(0,3);
            if (hours.charAt(0) == '+') {
               hours = hours.substring(1);
            }
            // For "+0530": hours 5, minutes 30, so the offset is (5*3600 + 30*60)*1000 = 19800000
            // ms. The local raw and daylight offsets are then taken off, since the parsed date was
            // read as local time.
            int offset = ((Integer.parseInt(hours)*60*60)+(Integer.parseInt(minutes)*60))*1000;
            TimeZone tzone = TimeZone.getDefault();
            offset -= tzone.getRawOffset();
            if (tzone.inDaylightTime(d)) {
               offset -= tzone.getDSTSavings();
            }
            d = new Date(d.getTime()-offset);
         }
         // s is the input less any offset suffix, so this rejects a format that stopped early on
         // any other trailing text.
         if (pos.getIndex() != s.length()) {
            d = null;
         }
      }
      catch (Exception e) {
         d = null;
      }
      if (d != null) {
         break;
      }
   }
   return d;
}

/**
 * Convert a Calendar from one timezone to another.
 * @param cal the Calendar to convert
 * @param toTimeZone the TimeZone to move the supplied Calendar to
 * @return a new calendar, in the requested TimeZone
 */
public static java.util.Calendar moveTimeZone(java.util.Calendar cal, java.util.TimeZone toTimeZone) {
   // fromOffset is the source zone's standard plus daylight offset at the calendar's instant;
   // subtracting it gives utc.
   int fromOffset = cal.get(Calendar.ZONE_OFFSET);
   if (cal.getTimeZone().inDaylightTime(cal.getTime())) {
      fromOffset += cal.get(Calendar.DST_OFFSET);
   }
   java.util.Date utc = new java.util.Date(cal.getTime().getTime()-fromOffset);
   if (toTimeZone==null) {
     // A null target falls back to the zone ID held in strings[16].
     toTimeZone = TimeZone.getTimeZone(MetaString.strings[16]);
   }
   cal = Calendar.getInstance(toTimeZone);
   cal.setTime(new java.util.Date(utc.getTime()+fromOffset)); // offsets of the instant converted, not of now
   int convertOffset = cal.get(Calendar.ZONE_OFFSET);
   if (cal.getTimeZone().inDaylightTime(cal.getTime())) {
      convertOffset += cal.get(Calendar.DST_OFFSET);
   }
   // The returned calendar holds utc plus the target offset, so its instant moves by the target
   // offset minus the source offset. For a +1 h source and a -5 h target, that is 6 hours earlier.
   if (convertOffset != 0) {
      utc = new java.util.Date(utc.getTime()+convertOffset);
   }
   cal.setTime(utc);
   return cal;
}

/**
 * Non-overlapping, left to right; scanning resumes after each match, so text inserted by to is
 * never searched again.
 */
public static String replace(String s, String from, String to) {
   String out = "";
   int start = 0;
   int i = -1;
   while ((i = s.indexOf(from, start)) >= 0) {
      out += s.substring(start, i) + to;
      start = i + from.length();
   }
   out += s.substring(start);
   return out;
}

/**
 * Edits sb in place and resumes after the inserted text, so a to containing from cannot loop;
 * returns whether any replacement was made.
 */
public static boolean replace(StringBuffer sb, String from, String to) {
   boolean changed = false;
   String s = sb.toString();
   int i = 0;
   while ((i = s.indexOf(from, i)) >= 0) {
      sb.replace(i, i + from.length(), to);
      i += to.length();
      changed = true;
      s = sb.toString();
   }
   return changed;
}

public static String substitute(String out, Object[] replacements) {
   // One pass, so the digits of an inserted value are not replaced again. Each number is read
   // for as long as it names a value, so with ten values "10" is the tenth, not the first and 0.
   StringBuffer sb = new StringBuffer();
   for (int i=0;i<out.length();) {
      int n = 0, to = i;
      // A number never starts at '0', so "01" copies the 0 and then replaces 1. With three values,
      // "12" reads 1 and then stops once v reaches 12, giving the first value followed by the
      // literal 2.
      for (int j=i, v=0;j<out.length() && out.charAt(i)!='0' && out.charAt(j)>='0' && out.charAt(j)<='9' && v<=replacements.length;j++) {
         v = v*10 + (out.charAt(j)-'0');
         if (v>=1 && v<=replacements.length) {
            n = v;
            to = j+1;
         }
      }
      if (n > 0) {
         sb.append(replacements[n-1]);
         i = to;
      } else {
         sb.append(out.charAt(i++));
      }
   }
   return sb.toString();
}

/**
 * A line breaks at its last space once it exceeds width, and the remainder is carried onto the
 * next line after indent, which counts towards the width. A word longer than width stays whole
 * until a space arrives, and each newline in str resets the line.
 */
public static String wrap(String str, int width, String indent) {
   String out = "";
   String buff = "";
   for (int i=0;i<str.length();i++) {
      char c = str.charAt(i);
      if (c == '\n') {
         out += buff+"\n";
         buff = "";
      }
      else {
         buff += new String(c+"");
         if (buff.length() > width && buff.lastIndexOf(" ") >= 0) {
            out += buff.substring(0,buff.lastIndexOf(" "))+"\n";
            buff = indent+buff.substring(buff.lastIndexOf(" ")+1);
         }
      }
   }
   return out+buff;
}

/**
 * Each line is padded with spaces or cut to exactly howMuch characters. StringTokenizer skips
 * empty lines, so blank lines are dropped.
 */
public static String pad(String of, int howMuch) {
   String out = "";
   boolean newline = false;
   if (of.endsWith("\n")) {
      newline = true;;
   }
   java.util.StringTokenizer st = new java.util.StringTokenizer(of, "\n");
   char[] pad = new char[howMuch];
   Arrays.fill(pad, ' ');
   String padding = new String(pad);
   while (st.hasMoreTokens()) {
      String line = st.nextToken()+padding;
      out += line.substring(0,howMuch)+"\n";
   }
   // The final newline added by the loop is kept only when the input itself ended with one.
   if (newline == false && out.length() > 0) {
      out = out.substring(0,out.length()-1);
   }
   return out;
}

/**
 * Requote the specified section of the character array using the quotation
 * marks defined by the supplied locale.
 */
public static void requote(char[] section, int start, int length, Locale loc) {
   // Changes only section[start] to section[start+length-1], in place.
   char[] newq = quotes(loc);
   replaceWithLocalQuotes(section, start, length, newq);
}

/**
 * Requote the specified section of the character array using standard
 * quotation marks, but <em>only</em> where the quotes are currently
 * those defined in the supplied locale, ie a reverse process
 * of the <tt>requote</tt> method. 
 */
public static void dequote(char[] section, int start, int length, Locale loc) {
   char[] newq = quotes(loc);
   replaceWithStraightQuotes(section, start, length, newq);
}

/**
 * Returns the character array contain four-character quote rules
 * for a given Locale. The rules are, in order:
 * <ul>
 * <li>The character for an open quote, or a double quote</li>
 * <li>The character for a close quote, or a double quote</li>
 * <li>The character for an open quote, or a single quote</li>
 * <li>The character for a close quote, or a single quote</li>
 * </ul>
 */
public static char[] quotes(Locale loc) {
   int dquoteopen, dquoteclose, squoteopen, squoteclose;
   dquoteopen = dquoteclose = '"';
   squoteopen = squoteclose = '\'';
   // Languages are matched by prefix, and the first matching group wins; a language matching no
   // group keeps straight quotes.
   String lang = loc.getLanguage();
   if (lang.startsWith(MetaString.strings[4]) ||
                lang.startsWith(MetaString.strings[9]) ||
                lang.startsWith(MetaString.strings[15]) ||
                lang.startsWith(MetaString.strings[3]) ||
                lang.startsWith(MetaString.strings[8]) ||
                lang.startsWith(MetaString.strings[12]) ||
                lang.startsWith(MetaString.strings[5])) {
      dquoteopen = 8220;
      dquoteclose = 8221;
      squoteopen = 8216;
      squoteclose = 8217;
   }
   else if (lang.startsWith(MetaString.strings[14]) ||
                lang.startsWith(MetaString.strings[11]) ||
                lang.startsWith(MetaString.strings[10])) {
      dquoteopen = 8222;
      dquoteclose = 8220;
      squoteopen = 8218;
      squoteclose = 8216;
   }
   else if (lang.startsWith(MetaString.strings[13]) ||
                lang.startsWith(MetaString.strings[2]) ||
                lang.startsWith(MetaString.strings[6]) ||
                lang.startsWith(MetaString.strings[1])) {
      dquoteopen = 8221;
      dquoteclose = 8221;
      squoteopen = 8218;
      squoteclose = 8217;
   }
   else if (lang.startsWith(MetaString.strings[7]) ||
                lang.startsWith(MetaString.strings[0])) {
      dquoteopen = 8222;
      dquoteclose = 8221;
      squoteopen = 8218;
      squoteclose = 8217;
   }
   return new char[] {(char)dquoteopen, (char)dquoteclose, (char)squoteopen, (char)squoteclose};
}

/**
 * Any of the four locale characters becomes a straight quote; for a locale using straight quotes
 * nothing changes.
 */
private static void replaceWithStraightQuotes(char[] section, int start, int length, char[] quotes) {
   char c;
   for (int i=0;i<length;i++) {
      c = section[start+i];
      if (c == quotes[0] || c == quotes[1]) {
         section[start+i] = '"';
      }
      else if (c == quotes[2] || c == quotes[3]) {
         section[start+i] = '\'';
      }
   }
}

/**
 * A straight quote opens when it starts the section or follows whitespace or opening punctuation.
 * It closes when it ends the section, precedes whitespace, or precedes closing or other
 * punctuation that is not another quote of the same kind. Otherwise it stays straight, so in say
 * "hi". the first quote opens and the one before the period closes.
 */
private static void replaceWithLocalQuotes(char[] section, int start, int length, char[] quotes) {
   int lq = -1;
   boolean replacing = false;
   char lastc;
   for (int i=0;i<length;i++) {
      if (section[start+i] == '"') {
         lastc = i == 0 ? ' ' : section[start+i-1];
         if (Character.isWhitespace(lastc) || Character.getType(lastc) == Character.START_PUNCTUATION) {
            section[start+i] = quotes[0];
            replacing = true;
         }
         else {
            char nextc = i == length-1 ? ' ' : section[start+i+1];
            if (Character.isWhitespace(nextc)) {
               section[start+i] = quotes[1];
               replacing = true;
            }
            else {
               int nc = Character.getType(nextc);
               if ((nc == Character.END_PUNCTUATION ||
                          nc == Character.OTHER_PUNCTUATION) &&
                          // the following char must not itself be a double quote
                          (nextc != quotes[1] && nextc != quotes[0] && nextc != '"')) {
                  section[start+i] = quotes[1];
                  replacing = true;
               }
            }
         }
      }
      else if (section[start+i] == '\'') {
         if (i > 0 && i < length-1 && 
             Character.isLetter(section[start+i-1]) &&
             Character.isLetter(section[start+i+1])) {
            section[start+i] = '\u2019';
            replacing = true;
         }
         else {
            lastc = i == 0 ? ' ' : section[start+i-1];
            if (Character.isWhitespace(lastc) || 
                Character.getType(lastc) == Character.START_PUNCTUATION) {
               section[start+i] = quotes[2];
               replacing = true;
            }
            else {
               char nextc = i == length-1 ? ' ' : section[start+i+1];
               if (Character.isWhitespace(nextc)) {
                  section[start+i] = quotes[3];
                  replacing = true;
               }
               else {
                  int nc = Character.getType(nextc);
                  if ((nc == Character.END_PUNCTUATION ||
                             nc == Character.OTHER_PUNCTUATION) &&
                             // the following char must not itself be a single quote
                             (nextc != quotes[2] && nextc != quotes[3] && nextc != '\'')) {
                     section[start+i] = quotes[3];
                     replacing = true;
                  }
               }
            }
         }
      }
   }
}

/**
 * Break code returned by <tt>breakBetweenCode</tt>.
 */
public static final int B_NO = 0;
/**
 * Break code returned by <tt>breakBetweenCode</tt>.
 */
public static final int B_SP = 1;
/**
 * Break code returned by <tt>breakBetweenCode</tt> where <tt>canBreakBetween</tt>
 * returns true.
 */
public static final int B_YS = 2;

/**
 * Rows and columns are indexed by character class, so every class value in charClasses must be a
 * valid index in both dimensions.
 */
private static final int[][] breakTable = new int[][] { };

/**
 * One class byte per char value, so any char indexes it directly.
 */
private static final byte[] charClasses = new byte[65536];

static {
   int[] singles = new int[] { }; // pairs of character and class
   int[] numeric = new int[] { };
   int[] alnums = new int[] { 3047, 4969 };
   // Set the default for all of the character space at once
   for (int i=0;i<charClasses.length;i++) {
      charClasses[i] = 12;
   }
   for (int i=4448;i<=4457;i++) {
     charClasses[i] = 20;
   }
   for (int i=4352;i<=4447;i++) {
      charClasses[i] = 13;
   }
   for (int i=11904;i<=12287;i++) {
      charClasses[i] = 13;
   }
   for (int i=12592;i<=12687;i++) {
      charClasses[i] = 13;
   }
   for (int i=13312;i<=19903;i++) {
      charClasses[i] = 13;
   }
   for (int i=19968;i<=40879;i++) {
      charClasses[i] = 13;
   }
   for (int i=63744;i<=64255;i++) {
      charClasses[i] = 13;
   }
   for (int i=44032;i<=55183;i++) {
      charClasses[i] = 13;
   }
   for (int i=13056;i<=13311;i++) {
      charClasses[i] = 13;
   }
   
   for (int i=0;i<numeric.length;i++) for (int j=numeric[i];j<numeric[i]+10;j++) {
      charClasses[j] = 11;
   }
   // Each start value sets itself and the following eight characters to class 11.
   for (int i=0;i<alnums.length;i++) for (int j=alnums[i];j<alnums[i]+9;j++) {
      charClasses[j] = 11;
   }      

   // Override with more specific single chars
   for (int i=0;i<singles.length;i++) {
      // singles holds pairs of character and class; the i++ inside the index moves to the class
      // half of the pair.
      charClasses[singles[i++]] = (byte)singles[i];
   }
}

/**
 * Returns the table entry for the pair's classes, expected to be one of B_NO, B_SP or B_YS.
 */
public static final int breakBetweenCode(char c1, char c2) {
   return breakTable[charClasses[c1]][charClasses[c2]];
}

public static final boolean canBreakBetween(char c1, char c2) {
   return breakTable[charClasses[c1]][charClasses[c2]] == B_YS;
}

/**
 * A one-character input has its character XORed with 42 here, on top of the positional XOR in
 * decryptString.
 */
private static char[] stringToChars(String in) {
   char[] chars = in.toCharArray();
   if (chars.length < 2) {
      chars[0] = (char)(chars[0] ^ 42);
   }
   return chars;
}

/**
 * XORs each char in place with one of five constants chosen by its index mod 5, then interns the
 * result so equal strings share one instance.
 */
private static String decryptString(char[] str) {
   for (int i = 0, l = str.length;i < l;i++) {
      str[i] = (char)(str[i] ^ (i%5 == 0 ? 49 :  i%5 == 1 ? 6 :  i%5 == 2 ? 109 :  i%5 == 3 ? 46 :  i%5 == 4 ? 42 : 0));
   }
   return new String(str).intern();
}

}
