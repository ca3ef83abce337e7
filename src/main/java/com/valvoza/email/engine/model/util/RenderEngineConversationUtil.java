/*
 * Renders the HTML of a conversation's atomic messages, in order, into one
 * RenderedTextForConversation, turning each small enough message into spanned text. Messages whose
 * plain text is too long, or whose index is past renderMaxItems, are marked as not rendered.
 * Unknown tags met while rendering are flagged on that message's position through a callback. A
 * runtime failure on one message is logged and the loop goes on, and the number of rendered
 * messages is stored on the result at the end.
 */
package com.valvoza.email.engine.model.util;

import android.content.Context;
import android.text.Spanned;

import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;
import com.valvoza.ui.activity.model.RenderedTextForConversation;
import com.valvoza.ui.text.html.ApplicationTagsHandler;
import com.valvoza.ui.text.html.RenderTextUtil;
import com.valvoza.ui.utils.TextViewHtmlUtil;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * UI related code included inside the engine code.
 */
public class RenderEngineConversationUtil {

	private static Logger LOG = Logger.getLogger(RenderEngineConversationUtil.class);
	
	public static RenderedTextForConversation renderHtmlForSmallAtomicMessages(Context context,
																			   int plainTextLimit,
																			   int htmlRenderMaxSizeBytes,
																			   final IAtomicMessageEx[] amsForConversation,
																			   int renderMaxItems){
		long tStart = System.currentTimeMillis();
		int conversationSize = amsForConversation.length;
		int renderCount = 0;
		final RenderedTextForConversation renderedText = new RenderedTextForConversation(conversationSize);
		for(int i = 0;i < conversationSize;++i){
			// A final copy of the index is needed so the anonymous tag handler below can capture
			// it.
			final int currentPosition = i;
			try{

				if(LOG.isTraceEnabled()){
					LOG.trace("initHtml() try getting Html data");
				}

				int eptLength = amsForConversation[i].getEpt().length();

				// The index check counts positions, not rendered messages: with renderMaxItems 5,
				// the message at index 5 is skipped even when it is short and earlier ones were
				// skipped.
				if ( eptLength>plainTextLimit || i>=renderMaxItems ){
					renderedText.setAsRenderedData(currentPosition,false);
					continue;
				}

				HtmlDataObject htmlData = amsForConversation[i].getHtmlData();
				// With no HTML data the position is neither rendered nor marked as not rendered,
				// and it is not counted.
				if(htmlData != null){
					if(LOG.isTraceEnabled()){
						LOG.trace("initHtml() try create string from Html data");
					}
					String tempHtml = htmlData.getHtml();
					if(tempHtml == null){
						LogMF.info(LOG,"renderHtmlForSmallAtomicMessages() - Am in conversation in pos={0} not small  - skip render.",i);
						renderedText.setAsRenderedData(currentPosition,false);
					}else{
						LogMF.debug(LOG,"renderHtmlForSmallAtomicMessages() -HTML size is:{0}",tempHtml.length());
						if(LOG.isTraceEnabled()){
							LOG.trace("initHtml() before preProcess Html");
						}
						tempHtml = TextViewHtmlUtil.preProcess(tempHtml);
						if(LOG.isTraceEnabled()){
							LOG.trace("initHtml() before create Spannable Html");
						}
						// The handler can fire during this call, so a position may be flagged
						// before its rendered data is set.
						Spanned spannedHtml = RenderTextUtil.createFastSpannableHtml(tempHtml, new ApplicationTagsHandler(){

							@Override
							public void onUnknownTag(String tag) {
								renderedText.setHasUnknownTag(currentPosition);
							}
						}, context);

						renderedText.setRenderedData(spannedHtml,tempHtml,currentPosition);
						renderCount++;

					}
				}
			}catch (RuntimeException re) {
				// A failing message leaves its position as it was and does not stop the remaining
				// messages.
				LOG.error("renderHtmlForSmallAtomicMessages() - error getting HTML", re);
			} 
		}
		renderedText.setTotalRenderedCount(renderCount);
		
		long totalTime = System.currentTimeMillis() - tStart;
		LogMF.debug(LOG,"renderHtmlForSmallAtomicMessages() - totalRenderTime is:{0} ,the rendered Ams count={1} , conv size={2} ,renderMaxItems={3}",totalTime,renderCount,conversationSize,renderMaxItems);
		return renderedText;
	}
	
	

}
