/*
 * ORMLite-mapped row of the atomic_messages_html_data table that holds one serialized
 * HtmlDataObject. setHtml stores the value and writes that column at once through the DAO handler,
 * which setDaoHandler must inject first. refresh only logs a warning and reloads nothing.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IAtomicMessageHtmlData;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

@DatabaseTable( tableName = "atomic_messages_html_data" )
public class AtomicMessageHtmlDataWrapper implements IAtomicMessageHtmlData, IPceDBProxyUser{

	private static final Logger _log            = Logger.getLogger( AtomicMessageHtmlDataWrapper.class );
	private static final Logger _userDataLog    = Logger.getLogger( "userdata." + _log.getName() ); // must stay below _log, which it reads during static initialization
    
	@DatabaseField( generatedId = true )
	private int 				id;
	
	/**
	 * Set by setDaoHandler and used by setHtml without a null check.
	 */
	IDaoHandler<AtomicMessageHtmlDataWrapper> _daoHandler;
	ISimpleDBGetter _dbGetter;
	
	/**
	 * columnName refers to a constant equal to the field name, so the mapped column and the name
	 * passed to update in setHtml agree.
	 */
	@DatabaseField( columnName = HTML_FIELD_NAME, dataType = DataType.SERIALIZABLE )
	private HtmlDataObject _html;
	private static final String  HTML_FIELD_NAME = "_html";

	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public HtmlDataObject getHtml()                                 
	{ 
		return _html; 
	}

	@Override
	public void setHtml(HtmlDataObject html) 
	{  
		this._html = html; 
		_daoHandler.update(this, HTML_FIELD_NAME, html); 
	}
	
	@Override
	public int hashCode(){
		final int prime = 31; 
	    int result = (_html == null ? 0 : _html.hashCode()) + prime;
		return result;
	}
	
	/**
	 * Equal when ids match and the html objects are equal, with two nulls
	 * counting as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}
		// instanceof lets instances of a subclass compare equal, unlike the getClass check in
		// Addition.
		if (!(obj instanceof AtomicMessageHtmlDataWrapper)){
			return false;
		}
		AtomicMessageHtmlDataWrapper other = (AtomicMessageHtmlDataWrapper) obj;
		if (id != other.id){
			return false;
		}
		if (this._html == null) {
			if (other._html != null) {
				return false;
			}
		} else if (!this._html.equals(other._html)) {
			return false;
		}
		return true;
	}
	

	/**
	 * The in-memory _html is not reloaded here.
	 */
	@Override
	public void refresh() {
		LogMF.warn(_log, "AtomicMessageHtmlData [{0}] refresh got called, but is not implemented - will do nothing.", this.id);
	}

	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;
	}

	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		// The cast is unchecked: because of erasure, the handler's type parameter is not verified
		// here.
		_daoHandler = (IDaoHandler<AtomicMessageHtmlDataWrapper>) daoHandler;
	}
}
