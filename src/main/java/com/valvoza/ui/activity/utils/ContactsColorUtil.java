/*
 * Gives each contact a color in the order it first appears. The first eight distinct contacts get
 * fixed palette colors, and later ones get random opaque colors. The index-to-color table is
 * static, so generated colors are shared by all instances and survive reset.
 */
package com.valvoza.ui.activity.utils;

import android.graphics.Color;

import java.util.Hashtable;
import java.util.Random;

import org.apache.log4j.Logger;

public class ContactsColorUtil {
    private static Logger LOG = Logger.getLogger(ContactsColorUtil.class);
    /**
     * Number of distinct contacts seen since the last reset; the next new contact takes this value
     * as its index.
     */
    private int m_senderCount;
    private Hashtable<Integer, Integer> m_contactIdsToColors = new Hashtable<Integer, Integer>();
    private static Hashtable<Integer, Integer> s_contactIndexToColor = createColorsDictionary();

    /**
     * Returns the color of the current contact by its contact _id, and assigns an index to its first appearance in the conversation
     *
     * @param contactId of interest
     * @return color
     */
    public int getContactColorById(int contactId) {
        // Example: ids 42, 7, 42 get indexes 0 and 1, then 42's cached color again, so the count
        // grows only for new ids.
        if (m_contactIdsToColors.containsKey(contactId)) return m_contactIdsToColors.get(contactId);
        else {
            int res = getColorForNewContact(m_senderCount);
            m_contactIdsToColors.put(contactId, res);
            m_senderCount++;
            return res;
        }
    }

    private static Hashtable<Integer, Integer> createColorsDictionary() {
        Hashtable<Integer, Integer> res = new Hashtable<Integer, Integer>();
        int index = 0;
        res.put(index,android.graphics.Color.parseColor("#FF3E7CD1"));
        res.put(++index,android.graphics.Color.parseColor("#FF00B8E6"));
        res.put(++index,android.graphics.Color.parseColor("#FFFE00FF"));
        res.put(++index,android.graphics.Color.parseColor("#FFFFD200"));
        res.put(++index,android.graphics.Color.parseColor("#FF62EA84"));
        res.put(++index,android.graphics.Color.parseColor("#FF8E44AD"));
        res.put(++index,android.graphics.Color.parseColor("#FFE60000"));
        res.put(++index,android.graphics.Color.parseColor("#FFFF8500"));
        return res;
    }

    private static int getColorForNewContact(int senderIndex) {
        // Indexes 0 to 7 hit the fixed palette. Index 8 and up get a random color that is stored,
        // so that index keeps its color later.
        if (s_contactIndexToColor.containsKey(senderIndex)) return s_contactIndexToColor.get(senderIndex);
        else{
            // pick a random color not yet used by another sender index
            int randomColor = getRandomColor();
            // Retries until the color differs from every color in the table, so no two indexes
            // share a color.
            while(s_contactIndexToColor.containsValue(randomColor)){
                randomColor = getRandomColor();
            }
            s_contactIndexToColor.put(senderIndex,randomColor);
            return randomColor;
        }
    }

    private static int getRandomColor() {
        Random rnd = new Random();
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);
        return Color.argb(255,r,g,b);
    }

    public void reset() {
        m_senderCount = 0;
        m_contactIdsToColors.clear();
    }
}
