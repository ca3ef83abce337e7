package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.ept.EptAddition;
import com.valvoza.commons.formats.ept.EptMetaData;
import com.valvoza.commons.formats.ept.IEPTElement;
import com.valvoza.commons.utils.AdditionsUtil;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;
import com.valvoza.commons.utils.htmlUtils.ParsingContentToHtmlDataExtractor;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Meta-data that is based on ept (should be cleaned in BROWSER textual activity).
 * Mainly holds additions and chars that do not have a BROWSER representation.
 * 
 * Currently a catch-all meta data.
 */
public class EptBasedContentMetaData extends ContentMetaData implements 
	IContentMetaDataWithAddition, 
	Serializable
{
	private static final long serialVersionUID = -4318515461341997813L;
	private static final Logger _log = Logger.getLogger(EptBasedContentMetaData.class);
	private static final Logger _userDataLog = Logger.getLogger("userdata." + _log.getName());

	private final EptMetaData _eptMetaData;
	private final boolean _isEptEnd;
	private final boolean _isAddition;
	private final Integer _additionId;
	private final Integer _contactId;
	private boolean _isAtEndOfContent;
	
	/**
	 * Creating a new meta-data instance.
	 * 
	 * @param parsingData The mutable object that we are describing its meta data.
	 * @param startIndex The start index of this meta data (inclusive).
	 * @param endIndex The end index of this meta-data (exclusive).
	 * @param eptMetaData The {@link EptMetaData} object to compose this meta-data from.
	 */
	public EptBasedContentMetaData(ParsingContentData parsingData, ParsingDataIndex startIndex, ParsingDataIndex endIndex, EptMetaData eptMetaData) 
	{
		// The private constructor sets all flags first. Only additions go on to the html step,
		// which reads _startIndex and _endIndex already set there.
		this(startIndex, endIndex, eptMetaData);
		
		if(!_isAddition)
		{
			return;
		}
		
		// _isAddition is true only when the element is an EptAddition.
		EptAddition addition = (EptAddition)eptMetaData.element;
		// Fill in the addition's html from the parsing data if it has none
		if (StringUtils.isEmpty(addition.getHtml()))
		{
			String eptAdditionHtml = getHtmlCorrespondingToAddition(addition, parsingData);
						
			// A null or empty extraction leaves the addition's html as it was. setHtml changes the
			// addition object held inside eptMetaData itself.
			if (!StringUtils.isEmpty(eptAdditionHtml))
			{
				// The check avoids building the trace arguments when tracing is off.
				if (_userDataLog.isTraceEnabled())
				{
					LogMF.trace(_userDataLog, "Setting the html of addition {0} to be {1}. Corresponding ept is {2}", addition.getId(), eptAdditionHtml, addition.getEpt());
				}
				
				addition.setHtml(eptAdditionHtml);
			}
		}
	}

	/**
	 * A null eptMetaData marks the end of the ept. That is the only case where _isEptEnd and
	 * _isAtEndOfContent start as true.
	 */
	private EptBasedContentMetaData(ParsingDataIndex startIndex, ParsingDataIndex endIndex, EptMetaData eptMetaData) 
	{
		super(startIndex, endIndex);
		_eptMetaData = eptMetaData;
		
		// This is the end marker of the EPT, its marking the end of the txt file
		if (eptMetaData == null)
		{
			_isEptEnd = true;
			_isAddition = false;
			_additionId = null;
			_contactId = null;
			_isAtEndOfContent = true;
		}
		else
		{
			// set addition id
			if (eptMetaData.element instanceof EptAddition) {
				EptAddition addition = (EptAddition) eptMetaData.element;
				_isAddition = true;
				_additionId = addition.getAdditionId();
				_contactId = addition.getContactId();
				_isEptEnd = false;
			    _isAtEndOfContent = false;
			}
			else
			{
				_isAddition = false;
				_additionId = null;
				_isEptEnd = false;
				_contactId = null;
				_isAtEndOfContent = false;
			}
		}		
	}

	
	private String getHtmlCorrespondingToAddition(EptAddition addition, ParsingContentData parsingData)
	{
		// Returns null when the addition already has html. The public constructor checks this
		// before calling.
		if (!StringUtils.isEmpty(addition.getHtml())) {
			return null; // Not needed
		}

		_log.trace("Extracting html for suffix.");
		
		PerformanceUtil perfUtil = 
			StatisticsCollector.getPerformanceUtilByName("EptBasedContentMetaData: getHtmlCorrespondingToAddition");
		
		HtmlDataObject htmlObject = 
			ParsingContentToHtmlDataExtractor.extractHtmlFromParsingDataBetweenIndices(parsingData, _startIndex, _endIndex, false);
		
		perfUtil.stop();

		return htmlObject.getHtml(); 
	}		

	@Override
	public boolean shouldPassAddition()
	{
		return _isAddition;
	}

	@Override
	public Integer getAdditionId()
	{
		return _additionId;
	}
	
	@Override
	public IEPTElement getElement()
	{
		// For the end marker _eptMetaData is null, so this call throws NullPointerException.
		return _eptMetaData.element;
	}
	
	@Override
	public ContentMetaData getCopyWithOffset(int offset, ParsingContentData containerOfCopy)
	{
		// The copy goes through the private constructor, so no html is extracted and
		// containerOfCopy is not used. The copy shares the same EptMetaData. _isAtEndOfContent is
		// reset by that constructor, so a value given through setAtEndOfContent is not carried
		// over.
		return new EptBasedContentMetaData(ParsingDataIndex.getCopyWithOffset(_startIndex,offset), 
				   						   ParsingDataIndex.getCopyWithOffset(_endIndex,offset),
				   						   _eptMetaData);
	}

	@Override
	public boolean shouldIgnoreDataInside(ParsingContentData parsingData, boolean useEntireContent)
	{
		// Only the end marker hides its content, and only when the entire content is not
		// requested.
		return !useEntireContent && _isEptEnd;
	}
	@Override
	public boolean shouldBeCopied()
	{
		return true;
	}
	
	@Override
	public boolean shouldIgnoreInsideContent()
	{
		return false;
	}
	
	@Override
	public String toString()
	{
		return "EptBasedContentMetaData [_startIndex=" + _startIndex + ", _endIndex=" + _endIndex + ", _additionId=" + _additionId
				+ ", _isAddition=" + _isAddition + " isEptEnd=" + _isEptEnd + "]";
	}

	@Override
  public int hashCode()
  {
	  final int prime = 31;
	  int result = super.hashCode();
	  result = prime * result + ((_additionId == null) ? 0 : _additionId.hashCode());
	  result = prime * result + ((_contactId == null) ? 0 : _contactId.hashCode());
	  result = prime * result + ((_eptMetaData == null) ? 0 : _eptMetaData.hashCode());
	  // 1231 and 1237 are the values Boolean.hashCode gives for true and false. _isAtEndOfContent
	  // is left out of both hashCode and equals.
	  result = prime * result + (_isAddition ? 1231 : 1237);
	  result = prime * result + (_isEptEnd ? 1231 : 1237);
	  return result;
  }

	@Override
  public boolean equals(Object obj)
  {
	  if (this == obj) return true;
	  if (!super.equals(obj)) return false;
	  if (getClass() != obj.getClass()) return false;
	  EptBasedContentMetaData other = (EptBasedContentMetaData)obj;
	  if (_additionId == null)
	  {
		  if (other._additionId != null) return false;
	  }
	  else if (!_additionId.equals(other._additionId)) return false;
	  if (_contactId == null)
	  {
		  if (other._contactId != null) return false;
	  }
	  else if (!_contactId.equals(other._contactId)) return false;
	  if (_eptMetaData == null)
	  {
		  if (other._eptMetaData != null) return false;
	  }
	  else if (!_eptMetaData.equals(other._eptMetaData)) return false;
	  if (_isAddition != other._isAddition) return false;
	  if (_isEptEnd != other._isEptEnd) return false;
	  return true;
  }

	@Override
  public String getAdditionElementHtml()
  {
	  // If the addition id is invalid (or removed by user) we output nothing for it
		if (!AdditionsUtil.getAdditionsUtil().isAdditionValid(_additionId, _contactId))
		{
			// Invalid or removed additions produce no html at all.
			return "";
		}
		else
		{
			return String.format("<span class=\"valvozaObj\" id=\"%d\"/>", _additionId);
		}
  }

	/**
	 * Marks whether this metadata is at the end of the content.
	 * @param isAtEndOfContent
	 */
	public void setAtEndOfContent(boolean isAtEndOfContent)
  {
	  // Overrides the value the constructor set, which is true only for the end marker.
	  _isAtEndOfContent = isAtEndOfContent;
  }
	
	@Override
	public boolean isEndContentMarker()
	{
		// Only metadata flagged as at the end of content can be a marker. The checks below then
		// narrow it by kind.
		if (!_isAtEndOfContent)
		{
			return false;
		}
		
		// However, assume its just the end of text 
		if (_eptMetaData == null)
		{
		  return true;
		}
		
		// If we're not an addition, assume no end marker
		if (!_isAddition)
		{
			return false;
		}
		
		// If this is an addition, let the ept metadata decide
		return _eptMetaData.isEndContentMarker();
	}
}
