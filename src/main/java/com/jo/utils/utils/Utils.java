/*
 * Static helpers that format times and integers as digits, either into caller-supplied char arrays
 * without building strings or as a new String, plus random values in a range. The char array
 * methods return how many chars they wrote, so callers know the used length.
 */
package com.jo.utils.utils;

public class Utils {
	 
    /**
     * Writes exactly five chars as two-digit minutes, colon, two-digit seconds, so tab needs at
     * least five slots; 125000 ms gives 125 s, that is 2 min 5 s, written as 02:05, and a negative
     * time gives --:--.
     */
    static public int FormatTimeToString_MinSec (final int timeInMillisecond , char[] tab) {
        if (timeInMillisecond < 0) {
            tab[0] = '-' ;
            tab[1] = '-' ;
            tab[2] = ':' ;
            tab[3] = '-' ;
            tab[4] = '-' ;
        } else {
            int totalSec  = timeInMillisecond / 1000 ;
            int totalMin  = totalSec / 60 ;
            int nbSec     = totalSec % 60 ;
            
            if (totalMin < 10 ) {
                tab [0] = '0' ;
                tab [1] = (char) (totalMin + '0') ;
            }
            else {
                tab [0] = (char) ((totalMin / 10) + '0') ;
                tab [1] = (char) ((totalMin % 10) + '0') ;
            }
            tab [2] = ':' ;
            if (nbSec < 10 ) {
                tab [3] = '0' ;
                tab [4] = (char) (nbSec + '0') ;
            }
            else {
                tab [3] = (char) ((nbSec / 10) + '0') ;
                tab [4] = (char) ((nbSec % 10) + '0') ;
            }
            
            
        }
        return 5 ;
    }
    
    /**
     * Copies at most tab.length chars, truncating longer strings, and returns 0 if either argument
     * is null.
     */
    static public int CopyStringToCharArray (final String str , char[] tab) {
        int len = 0 ;
        if (str != null && tab != null) {
            len = str.length() ;
            if (len > tab.length) len = tab.length ;
            for (int i = 0 ; i < len ; i++) {
                tab [i] = str.charAt (i) ;
            }
        }
        return len ;
    }
    
    /**
     * Writes the lowest digit first, so zero still yields "0" with length 1; for value 405 the
     * loop stores 5, 0, 4 and the swap below turns that into 405.
     */
    static public int FormatIntToString (int value , char[] tab) {
        int len = 0 ;
        tab[len] = (char) ((value % 10) + '0') ;
        value /= 10 ;
        len++ ;
        while (value > 0) {
            tab[len] = (char) ((value % 10) + '0') ;
            value /= 10 ;
            len++ ;
        }
        // digits were written in reverse order, swap them back
        int half = len / 2 ;
        for (int i = 0; i < half ;i++) {
            char c = tab[i] ;
            tab[i] = tab[len - i -1] ;
            tab[len - i -1] = c ;
        }
        
        return len ;
        
    }
    
    
    /**
     * 65007 ms gives 65 s and 7 ms, formatted as 01:05:007 with milliseconds padded to three
     * digits.
     */
    static public String FormatTimeToString_MinSecMilli (final int timeInMillisecond) {
        String time ;
        if (timeInMillisecond < 0) {
            time = ("--:--:--") ;
        } else {
            int totalSec  = timeInMillisecond / 1000 ;
            int nbMilli   = timeInMillisecond % 1000 ;
            int totalMin  = totalSec / 60 ;
            int nbSec     = totalSec % 60 ;
            
            
            time = (totalMin < 10 ? "0" : "") + totalMin +
                   ":" + (nbSec < 10 ? "0" : "") + nbSec +
                   ":" + (nbMilli < 100 ? (nbMilli < 10 ? "00" : "0") : "") + nbMilli ;
        }
        return time ;
    }
    
    static public float GetRandomValue (final float min , final float max) {
        return ((float)Math.random() * (max - min)) + min ;
    }
    
    /**
     * Math.random is below 1, so the float result lies in [min, max); rounding then lets max
     * appear, each end being hit by a range half as wide as that of the inner values.
     */
    static public int GetRandomValue (final int min , final int max) {
        float res = GetRandomValue ((float)min , (float)max);
        return Math.round(res);
    }

}
