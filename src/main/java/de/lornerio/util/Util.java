package de.lornerio.util;

public class Util
{
    /**
     * Returns s without its enclosing double quotes, or s itself if it is not enclosed in them.
     */
    public static String unQuote(String s)
    {
        // Requiring at least two characters leaves a lone '"' unchanged.
        if(s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length()-1) == '"')
            return s.substring(1, s.length()-1);
        return s;
    }
}
