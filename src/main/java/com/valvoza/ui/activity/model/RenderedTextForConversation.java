package com.valvoza.ui.activity.model;

import android.text.Spanned;

import org.apache.log4j.Logger;

/**
 * A data structure to save intermediate results of rendering processing.
 */
public class RenderedTextForConversation {

    private static Logger LOG = Logger.getLogger(RenderedTextForConversation.class);

    private Spanned[] m_spannedHtmls = null;
    private String[] m_htmls = null;
    private boolean[] m_hasUnkownTag = null;
    private int m_totalRenderedCount = 0;
    private boolean[] m_renderedPositions = null;

    private final int m_conversationSize ;

    /**
     * Every per-message array has conversationSize entries, so valid positions run from 0 to
     * conversationSize - 1. A negative size throws NegativeArraySizeException.
     */
    public RenderedTextForConversation(int conversationSize) {
        super();

        m_conversationSize = conversationSize;
        m_spannedHtmls = new Spanned[m_conversationSize];
        m_htmls = new String[m_conversationSize];
        m_hasUnkownTag = new boolean[m_conversationSize];
        m_renderedPositions = new boolean[m_conversationSize];

    }

    public int getSize(){
        return m_conversationSize;

    }


    /**
     * This method and the other setters and flag getters do no range check, so an out-of-range
     * position throws ArrayIndexOutOfBoundsException.
     */
    public void setHasUnknownTag(int position) {
        m_hasUnkownTag[position] = true;
    }

    /**
     * Called by the rendered process when it renders a message successfully
     */
    public void setRenderedData(Spanned spannedText, String html, int position) {
        m_spannedHtmls[position] = spannedText;
        m_htmls[position] = html;
        //data was saved that means it was rendered.
        m_renderedPositions[position] = true;


    }

    /**
     * Marks whether the data for message at given position is rendered.
     */
    public void setAsRenderedData(int position , boolean isRenderd){
        // Clearing the flag leaves the stored text and html in place.
        m_renderedPositions[position] = isRenderd;
    }

    /**
     *  Returns true if message  at given position was rendered by rendering process,
     * the data may be re-used.
     */
    public boolean isRendered(int position){
        return m_renderedPositions[position];
    }

    public boolean hasUnknownTag(int position) {
        return m_hasUnkownTag[position];
    }

    public Spanned getRenderedText(int position) {
        // Out-of-range positions are logged and return null instead of throwing. In-range
        // positions that were never set also return null, so null alone does not tell the two
        // cases apart.
        if ((position < 0) || (position >= m_conversationSize)) {
            LOG.warn("getRenderedText() - invalid posiotion :" + position + " ,the conversation have total items:" + m_conversationSize);
            return null;
        }

        return m_spannedHtmls[position];
    }

    public String getHtml(int position){
        if ((position < 0) || (position >= m_conversationSize)) {
            LOG.warn("getHtml() - invalid posiotion :" + position + " ,the conversation have total items:" + m_conversationSize);
            return null;
        }

        return m_htmls[position];

    }


    /**
     * This count is only stored here and is not kept in step with the rendered flags.
     */
    public int getTotalRenderedCount() {
        return m_totalRenderedCount;
    }

    public void setTotalRenderedCount(int totalRenderedCount) {
        m_totalRenderedCount = totalRenderedCount;
    }

}
