/*
 * Remembers, for each attachment, the file path it was saved to, in one map shared across the
 * process and reached through a single instance. setSavedPath records or clears a path, and
 * isFileSaved checks that the stored path still exists on disk.
 */
package com.valvoza.email.engine.model;

import com.google.common.collect.Maps;
import com.valvoza.email.AttachmentInfo;

import java.io.File;
import java.util.Map;

/*
 * In order to keep track of "already downloaded" attachments.
 */
public class AttachmentInfoRepository {
	private static final AttachmentInfoRepository s_instance = new AttachmentInfoRepository();
	
	private static final Map<AttachmentInfo, String> sSavedFileInfos = Maps.newHashMap();
	/**
	 * Get the static instance 
	 */
	synchronized public static AttachmentInfoRepository getInstance() {
		return s_instance;
	}
	
	public boolean isFileSaved(AttachmentInfo attachment) {
		String savedPath = getSavedPath(attachment);
		if(null == savedPath) {
			return false;
		}
		
		File savedFile = new File(savedPath);
		boolean exists = savedFile.exists();
		if(!exists) {
			// A path whose file has vanished is forgotten, so later checks return false without
			// touching the disk.
			setSavedPath(attachment, null);
		}
		
		return exists;
	}

	
	public void setSavedPath(AttachmentInfo thatAttachment, String path) {
		// A null path removes the entry instead of storing null, so getSavedPath returns null in
		// both cases.
		if(null == path) {
			sSavedFileInfos.remove(thatAttachment);
		} else {
			sSavedFileInfos.put(thatAttachment, path);
		}		
				
	}
	
	public String getSavedPath(AttachmentInfo thatAttachment) {
		return sSavedFileInfos.get(thatAttachment);
	}
	
	private AttachmentInfoRepository() {
		super();
	}
}
