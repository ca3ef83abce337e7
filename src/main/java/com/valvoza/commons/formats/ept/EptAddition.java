/*
 * Wraps an addition, and optionally a contact, as an element that EPT metadata can hold. The
 * constructor copies the addition's id, text, certainty and end-marker flag. Identity rests on the
 * addition id alone: equals matches another EptAddition or any IAddition with the same id, and
 * hashCode is that id. Only the HTML can change after construction.
 */
package com.valvoza.commons.formats.ept;

import com.valvoza.commons.dataModel.IAddition;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.utils.AdditionCertaintyLevel;

public class EptAddition implements IEPTElement {
    
    private static final long serialVersionUID = 7459212326480490372L;

	/**
	 * The id of the addition
	 */
	private final int _additionId;
	
	/**
	 * Text of the addition; EPT.rawLength adds its length to the host's own length.
	 */
	private final EPT _ept;
	
	private final AdditionCertaintyLevel _certaintyLevel;
	
	/**
	 * True only when the addition is an ISuffix whose isEmailSuffix returns true.
	 */
	private final boolean _isContentEndMarker;

    /**
     * Null when no contact was given.
     */
    private final Integer _contactId;
    
    private String _html;
	
    public EptAddition(IAddition addition, IContact contact) {
        _additionId = addition.getId();
        _ept = addition.getEpt();
        _certaintyLevel = addition.getCertainty();
        if (addition instanceof ISuffix) {
            ISuffix suffix = (ISuffix)addition;
            _isContentEndMarker = suffix.isEmailSuffix();
        }
        else {
            _isContentEndMarker = false;
        }
        if (contact != null) {
            _contactId = contact.getId();
        }
        else {
            _contactId = null;
        }
        // HTML starts null and changes only through setHtml.
        setHtml(null);
    }
    
	public int getAdditionId() {
		return _additionId;
	}

	@Override
	public EPT getEpt() {
		return _ept;
	}
	
	public AdditionCertaintyLevel getCertaintyLevel() {
		return _certaintyLevel;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IAddition) {
			return _additionId == ((IAddition)obj).getId();
		}
		if (obj instanceof EptAddition) {
			EptAddition other = ((EptAddition)obj);
			return _additionId == other._additionId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return _additionId;
	}

	@Override
	public String toString() {
		// EPT.toString inlines this bracketed form at the addition's index.
		return "[Addition: " + _ept.toString() + "]";
	}

    @Override
    public Integer getId() {
        return _additionId;
    }

    @Override
    public String getHtml() {
        return _html;
    }

    public void setHtml(String html) {
        this._html = html;
    }

    public Integer getContactId() {
        return _contactId;
    }

    @Override
    public boolean isEndContentMarker() {
        return _isContentEndMarker;
    }
    
}
