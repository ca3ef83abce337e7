/*
 * Walks message graphs through getParents or getChildren and collects the ids of every ancestor or
 * descendant. Root messages are never visited. A shared id set stops revisits, so cycles and
 * diamond shapes end.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.dataModel.IAtomicMessage;

import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class MessageHierarchyUtil
{
	
	private static final Logger logger = Logger.getLogger(MessageHierarchyUtil.class);
	
	
	public static HashSet<Integer> getAllAncestorsIdsForMsg(IAtomicMessage msg)
	{
		HashSet<Integer> messages = new HashSet<Integer>();
		collectAncestors(msg,messages);
		return messages;
	}
	
	/**
	 * Depth-first search. The starting message's own id is added only if it is reached again as a
	 * parent of one of its ancestors.
	 */
	private static void collectAncestors(IAtomicMessage msg,HashSet<Integer> messages)
	{
		// A null or root start yields an empty set.
		if(msg==null || msg.isRoot()) return;
		
		List<IAtomicMessage> parents = msg.getParents();
		for(IAtomicMessage parent : parents)
		{
			// The contains check comes before the add, so each id is expanded at most once.
			if(parent.isRoot() || messages.contains(parent.getId())) continue;
			
			messages.add(parent.getId());
			collectAncestors(parent,messages);
		}
	}
	
	public static HashSet<Integer> getAllDescendantsIdsForMsg(IAtomicMessage msg)
	{
		HashSet<Integer> messages = new HashSet<Integer>();
		collectDescendants(msg,messages);
		return messages;
	}
	
	/**
	 * Same traversal as collectAncestors, but it follows getChildren.
	 */
	private static void collectDescendants(IAtomicMessage msg,HashSet<Integer> messages)
	{
		if(msg==null || msg.isRoot()) return;
		
		List<IAtomicMessage> children = msg.getChildren();
		for(IAtomicMessage child : children)
		{
			if(child.isRoot() || messages.contains(child.getId())) continue;
			
			messages.add(child.getId());
			collectDescendants(child,messages);
		}
	}
	
}
