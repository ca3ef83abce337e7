package com.valvoza.commons.formats.ept;

import java.io.Serializable;

import com.valvoza.commons.formats.contentData.metaData.EptBasedContentMetaData;

/**
 * An element placed at an index of an EPT's content. The link to the content metadata that marks
 * it in a parsing content data is transient, so it is not part of the stored EPT.
 */
public class EptMetaData implements Serializable {
	private static final long serialVersionUID = 3530265813937162147L;

	public final int index;
	public final IEPTElement element;

	private transient EptBasedContentMetaData _correspondingContentMetaData;

	public EptMetaData(int index, IEPTElement element) {
		this.index = index;
		this.element = element;
	}

	public boolean isMarkedAtParsingData() {
		return _correspondingContentMetaData != null;
	}

	public EptBasedContentMetaData getCorrespondingContentMetaData() {
		return _correspondingContentMetaData;
	}

	public void setCorrespondingContentMetaData(EptBasedContentMetaData correspondingContentMetaData) {
		_correspondingContentMetaData = correspondingContentMetaData;
	}

	public boolean isEndContentMarker() {
		return element != null && element.isEndContentMarker();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		result = prime * result + ((element == null) ? 0 : element.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EptMetaData other = (EptMetaData) obj;
		if (index != other.index)
			return false;
		if (element == null) {
			if (other.element != null)
				return false;
		} else if (!element.equals(other.element))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "EptMetaData [index=" + index + ", element=" + element + "]";
	}
}
