/*
 * Rewrites Arabic and Persian letters into their contextual presentation-form glyphs for drawing
 * as fixed glyphs, and maps such glyphs back to base letters. Convert picks one of four forms per
 * letter from arrStruc by looking at the neighbouring characters, then merges lam-alef pairs into
 * ligatures. ConvertForDrawOnBitmap also reverses the result into visual order, and
 * ConvertHtmlNoImage shapes only the text between <img .../> tags. ConvertToRealFarsi undoes the
 * shaping. The shared static state is the arrStruc table built once in the static block, the
 * isFarsiConversionNeeded switch read by Convert, and a lazily loaded Typeface.
 */
package com.fenmeza.common;

import android.content.Context;
import android.graphics.Typeface;

public final class Farsi
{
    private static Typeface typeface;
    public static boolean isFarsiConversionNeeded = true;

    public Farsi()
    {
    }

    /**
     * Reverses the whole string, then reverses back each run that starts with a digit and
     * continues through digits and '/', so numbers keep left-to-right order: "ab12/3" becomes
     * "3/21ba", the run "3/21" turns back into "12/3", giving "12/3ba".
     */
    private static final String ArabicReverse(String s)
    {
        try
        {
            String Out = "";
            s = MakeReverse(s);
            char chIn[] = s.toCharArray();
            for(int idx = 0; idx < s.length();)
            {
                if(chIn[idx] >= '0' && chIn[idx] <= '9')
                {
                    String num = "";
                    while(idx < s.length() && (chIn[idx] >= '0' && chIn[idx] <= '9' || chIn[idx] == '/'))
                    {
                        num += chIn[idx];
                        idx++;
                    }
                    num = MakeReverse(num);
                    Out += num;
                } else
                {
                    Out += chIn[idx];
                    idx++;
                }
            }

            return Out;
        }
        catch(Exception e)
        {
            return s;
        }
    }

    /**
     * Letters that, when they come just before a letter, make it take its end or middle form; a
     * preceding letter outside this set leaves it initial or isolated.
     */
    private static final boolean isFromTheSet1(char ch)
    {
        char FromTheSet1[] = {
            '\u062C', '\u062D', '\u062E', '\u0647', '\u0639', '\u063A', '\u0641', '\u0642', '\u062B', '\u0635', 
            '\u0636', '\u0637', '\u0643', '\u0645', '\u0646', '\u062A', '\u0644', '\u0628', '\u064A', '\u0633', 
            '\u0634', '\u0638', '\u067E', '\u0686', '\u06A9', '\u06AF', '\u06CC', '\u0626'
        };
        boolean match = false;
        for(int i = 0; i < FromTheSet1.length; i++)
            if(ch == FromTheSet1[i])
            {
                match = true;
                break;
            }

        return match;
    }

    /**
     * Letters outside set 1, so they never make the following letter join back to them; their
     * table rows give the same glyph for initial as for isolated and, except U+0629, for middle as
     * for final.
     */
    private static final boolean isFromTheSet2(char ch)
    {
        char FromTheSet2[] = {
            '\u0627', '\u0623', '\u0625', '\u0622', '\u062F', '\u0630', '\u0631', '\u0632', '\u0648', '\u0624', 
            '\u0629', '\u0649', '\u0698', '\u06C0'
        };
        boolean match = false;
        // The next character being in either set makes the current letter take a forward-joining
        // glyph (initial or middle form).
        for(int i = 0; i < FromTheSet2.length; i++)
            if(ch == FromTheSet2[i])
            {
                match = true;
                break;
            }

        return match;
    }

    /**
     * Reverses char by char with string concatenation, so cost grows with the square of the
     * length.
     */
    private static final String MakeReverse(String text)
    {
        String Result = "";
        char Ctext[] = text.toCharArray();
        for(int i = text.length() - 1; i >= 0; i--)
            Result += Ctext[i];

        return Result;
    }

    /**
     * Each char is matched against all four form columns, row by row, and the first row that holds
     * it gives the base letter; a glyph shared by two rows resolves to the earlier one, so U+FEF3
     * becomes U+064A rather than U+06CC. Chars not found, base letters included, pass through, and
     * the ligatures are then split into lam and alef.
     */
    public static final String ConvertToRealFarsi(String In)
    {
        StringBuilder strBuilder = new StringBuilder("");
        char[] chIn = In.toCharArray();
        for(int i = 0; i < In.length(); i++)
        {
            boolean isFound = false;
            for(int idx = 0; idx < arrStruc.length; idx++)
            {
                if(chIn[i] != arrStruc[idx].midGlyph && chIn[i] != arrStruc[idx].iniGlyph && chIn[i] != arrStruc[idx].endGlyph && chIn[i] != arrStruc[idx].isoGlyph)
                    continue;
                strBuilder.append(arrStruc[idx].character);
                isFound = true;
                break;
            }

            if(!isFound)
                strBuilder.append(chIn[i]);
        }

        String strOut = strBuilder.toString();
        strOut = strOut.replace(szLa, "\u0644\u0627");
        strOut = strOut.replace(szLaStick, "\u0644\u0627");
        return strOut;
    }

    /**
     * Shapes first, then puts the glyphs into right-to-left visual order for drawing char by char.
     */
    public static final String ConvertForDrawOnBitmap(String In)
    {
        return ArabicReverse(Convert(In));
    }

    public static final String Convert(String In)
    {
    	// With the switch off the input comes back unchanged, even when it is null.
    	if(!isFarsiConversionNeeded){
            return In;
    	}
        try
        {
            char chOut[] = In.toCharArray();
            char chIn[] = In.toCharArray();
            // Only U+0621–U+064A and the seven Persian letters listed are shaped; anything else,
            // digits and spaces included, is copied.
            for(int i = 0; i < In.length(); i++)
                if((chIn[i] < '\u0621' || chIn[i] > '\u064A') && chIn[i] != '\u067E' && chIn[i] != '\u0686' && chIn[i] != '\u0698' && chIn[i] != '\u06A9' && chIn[i] != '\u06AF' && chIn[i] != '\u06CC' && chIn[i] != '\u06C0')
                {
                    chOut[i] = chIn[i];
                } else
                {
                    int idx = 0;
                    // A character in range but not in the table, such as U+0640, leaves idx at
                    // N_DISTINCT_CHARACTERS and is copied as is.
                    while(idx < N_DISTINCT_CHARACTERS && arrStruc[idx].character != chIn[i]) 
                        idx++;
                    boolean farbal = false;
                    boolean albe = false;
                    // Example with U+0644 U+0627 alone: lam has no previous letter and alef (set
                    // 2) follows, giving initial U+FEDF; alef follows lam (set 1) and ends the
                    // string, giving final U+FE8E; that pair equals szLamAndAlef and is merged
                    // into szLa below.
                    if(i != In.length() - 1 && (isFromTheSet1(chIn[i + 1]) || isFromTheSet2(chIn[i + 1])))
                    	farbal = true;
                    // Only set 1 counts backwards, so a letter after a set 2 letter takes its
                    // initial or isolated form.
                    if(i != 0)
                        albe = isFromTheSet1(chIn[i - 1]);
                    if(idx < N_DISTINCT_CHARACTERS)
                    {
                        if(albe && farbal)
                            chOut[i] = arrStruc[idx].midGlyph;
                        if(albe && !farbal)
                            chOut[i] = arrStruc[idx].endGlyph;
                        if(!albe && farbal)
                            chOut[i] = arrStruc[idx].iniGlyph;
                        if(!albe && !farbal)
                            chOut[i] = arrStruc[idx].isoGlyph;
                    } else
                    {
                        chOut[i] = chIn[i];
                    }
                }

            String Out = "";
            for(int i = 0; i < chOut.length; i++)
                Out += chOut[i];

            ArabicReverse(Out);
            // U+200C is in neither set, so the letters around it already took unjoined forms
            // before it is turned into a space.
            Out = Out.replace('\u200C', ' ');
            Out = Out.replace(szLamAndAlef, szLa);
            Out = Out.replace(szLamStickAndAlef, szLaStick);
            return Out;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public static final String ConvertHtmlNoImage(String In)
    {
        String baseDescription = In;
        String result = "";
        int imageStart;
        int imageEnd;
        // Each pass shapes the text before "<img", copies the tag up to and including the next
        // "/>", and continues after it; with no tag left, imageStart is the length, the rest is
        // shaped, imageEnd becomes -2 on the now empty string, and substring(0) ends the loop.
        for(; baseDescription.length() > 0; baseDescription = baseDescription.substring(imageEnd + 2))
        {
            imageStart = baseDescription.indexOf("<img");
            if(imageStart < 0)
                imageStart = baseDescription.length();
            result += Convert(baseDescription.substring(0, imageStart));
            baseDescription = baseDescription.substring(imageStart);
            imageEnd = baseDescription.indexOf("/>");
            // A tag with no closing "/>" makes imageEnd length-2, so the rest of the input is
            // copied unshaped.
            if(imageEnd < 0)
                imageEnd = baseDescription.length() - 2;
            result += baseDescription.substring(0, imageEnd + 2);
        }

        return result;
    }

    /**
     * The font loads once from the assets; the Context passed on later calls is not used.
     */
    public static final Typeface GetFarsiFont(Context act)
    {
         if(typeface == null)
            typeface = Typeface.createFromAsset(act.getAssets(), "tahoma.ttf");
        return typeface;
    }

    /**
     * Columns are base letter, then final, initial, middle and isolated form; package-visible so
     * other code in this package can read it.
     */
    static struc arrStruc[];
    private static final String szLamAndAlef;
    private static final String szLamStickAndAlef;
    private static final String szLa;
    private static final String szLaStick;
    /**
     * Convert's bound: this constant and arrStruc's length must stay equal.
     */
    private static final int N_DISTINCT_CHARACTERS = 43;
    private static final String szLamAndAlefWoosim;
    private static final String szLamStickAndAlefWoosim;
    private static final String szLaWoosim;
    private static final String szLaStickWoosim;

    static 
    {

    	/**
         * Mapping from each Arabic/Persian letter to its
         * final, initial, middle and isolated forms in
         * Arabic Presentation Forms-B.
         */

        arrStruc = new struc[] {
            new struc('\u0630', '\uFEAC', '\uFEAB', '\uFEAC', '\uFEAB'), new struc('\u062F', '\uFEAA', '\uFEA9', '\uFEAA', '\uFEA9'), new struc('\u062C', '\uFE9E', '\uFE9F', '\uFEA0', '\uFE9D'), new struc('\u062D', '\uFEA2', '\uFEA3', '\uFEA4', '\uFEA1'), new struc('\u062E', '\uFEA6', '\uFEA7', '\uFEA8', '\uFEA5'), new struc('\u0647', '\uFEEA', '\uFEEB', '\uFEEC', '\uFEE9'), new struc('\u0639', '\uFECA', '\uFECB', '\uFECC', '\uFEC9'), new struc('\u063A', '\uFECE', '\uFECF', '\uFED0', '\uFECD'), new struc('\u0641', '\uFED2', '\uFED3', '\uFED4', '\uFED1'), new struc('\u0642', '\uFED6', '\uFED7', '\uFED8', '\uFED5'), 
            new struc('\u062B', '\uFE9A', '\uFE9B', '\uFE9C', '\uFE99'), new struc('\u0635', '\uFEBA', '\uFEBB', '\uFEBC', '\uFEB9'), new struc('\u0636', '\uFEBE', '\uFEBF', '\uFEC0', '\uFEBD'), new struc('\u0637', '\uFEC2', '\uFEC3', '\uFEC4', '\uFEC1'), new struc('\u0643', '\uFEDA', '\uFEDB', '\uFEDC', '\uFED9'), new struc('\u0645', '\uFEE2', '\uFEE3', '\uFEE4', '\uFEE1'), new struc('\u0646', '\uFEE6', '\uFEE7', '\uFEE8', '\uFEE5'), new struc('\u062A', '\uFE96', '\uFE97', '\uFE98', '\uFE95'), new struc('\u0627', '\uFE8E', '\uFE8D', '\uFE8E', '\uFE8D'), new struc('\u0644', '\uFEDE', '\uFEDF', '\uFEE0', '\uFEDD'), 
            new struc('\u0628', '\uFE90', '\uFE91', '\uFE92', '\uFE8F'), new struc('\u064A', '\uFEF2', '\uFEF3', '\uFEF4', '\uFEF1'), new struc('\u0633', '\uFEB2', '\uFEB3', '\uFEB4', '\uFEB1'), new struc('\u0634', '\uFEB6', '\uFEB7', '\uFEB8', '\uFEB5'), new struc('\u0638', '\uFEC6', '\uFEC7', '\uFEC8', '\uFEC5'), new struc('\u0632', '\uFEB0', '\uFEAF', '\uFEB0', '\uFEAF'), new struc('\u0648', '\uFEEE', '\uFEED', '\uFEEE', '\uFEED'), new struc('\u0629', '\uFE94', '\uFE93', '\uFE93', '\uFE93'), new struc('\u0649', '\uFEF0', '\uFEEF', '\uFEF0', '\uFEEF'), new struc('\u0631', '\uFEAE', '\uFEAD', '\uFEAE', '\uFEAD'), 
            new struc('\u0624', '\uFE86', '\uFE85', '\uFE86', '\uFE85'), new struc('\u0621', '\uFE80', '\uFE80', '\uFE80', '\uFE80'), new struc('\u0626', '\uFE8A', '\uFE8B', '\uFE8C', '\uFE89'), new struc('\u0623', '\uFE84', '\uFE83', '\uFE84', '\uFE83'), new struc('\u0622', '\uFE82', '\uFE81', '\uFE82', '\uFE81'), new struc('\u0625', '\uFE88', '\uFE87', '\uFE88', '\uFE87'), new struc('\u067E', '\uFB57', '\uFB58', '\uFB59', '\uFB56'), new struc('\u0686', '\uFB7B', '\uFB7C', '\uFB7D', '\uFB7A'), new struc('\u0698', '\uFB8B', '\uFB8A', '\uFB8B', '\uFB8A'), new struc('\u06A9', '\uFB8F', '\uFB90', '\uFB91', '\uFB8E'), 
            new struc('\u06AF', '\uFB93', '\uFB94', '\uFB95', '\uFB92'), new struc('\u06CC', '\uFBFD', '\uFEF3', '\uFEF4', '\uFBFC'), new struc('\u06C0', '\uFBA5', '\uFBA4', '\uFBA5', '\uFBA4')
        };
        /**
         * End of Mapping.
         */
        szLamAndAlef = Character.toString('\uFEDF') + Character.toString('\uFE8E');
        // These pairs match what Convert emits for lam before alef, an initial or middle lam
        // followed by a final alef; szLa and szLaStick are the single glyphs that replace them.
        szLamStickAndAlef = Character.toString('\uFEE0') + Character.toString('\uFE8E');
        szLa = Character.toString('\uFEFB');
        szLaStick = Character.toString('\uFEFC');
        szLamAndAlefWoosim = Character.toString('\341') + Character.toString('\273');
        szLamStickAndAlefWoosim = Character.toString('\220') + Character.toString('\273');
        szLaWoosim = Character.toString('\331');
        szLaStickWoosim = Character.toString('\331');
    }
    
    /**
     * One table row; U+0621's row holds the same glyph in all four columns, so its form never
     * changes.
     */
    private static final class struc
    {

        public char character;
        public char endGlyph;
        public char iniGlyph;
        public char midGlyph;
        public char isoGlyph;

        public struc(char character, char endGlyph, char iniGlyph, char midGlyph, char isoGlyph)
        {
            this.character = character;
            this.endGlyph = endGlyph;
            this.iniGlyph = iniGlyph;
            this.midGlyph = midGlyph;
            this.isoGlyph = isoGlyph;
        }
    }
}
