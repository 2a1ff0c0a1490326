package de.lornerio.util;

public class CFormat
{
    /** Name of the last entry given to setString: its text before the '%', trimmed. */
    public static String desc = "";

    /**
     * Takes one entry of a form header, such as " Ra%5.0f", and keeps its name in desc.
     */
    public static void setString(String s)
    {
        int i = s.indexOf('%');
        // An entry without '%' is kept whole, so a bare label still yields a name.
        desc = ((i < 0) ? s : s.substring(0, i)).trim();
    }
}
