/*
 * Static helpers that treat data-model elements as equal when their getId values match rather than
 * through equals. They turn lists into id lists or content descriptors, find, remove and replace
 * elements by id, and join strings in brackets. containsById and removeById both build on
 * indexOfById.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IDataModelElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DataModelUtil {
	
	private static final Logger logger = Logger.getLogger(DataModelUtil.class);

	public static <T extends IDataModelElement> ArrayList<Integer> toIdsList(List<T> dataModelElements) {
		// When ListUtil.isEmpty reports the input empty, a new empty list is returned.
		if (ListUtil.isEmpty(dataModelElements))
			return new ArrayList<Integer>();
		ArrayList<Integer> ret = new ArrayList<Integer>(dataModelElements.size());
		for (T dataModelElement : dataModelElements) {
			// A null element becomes id 0, so the output keeps one entry per input position.
			if (dataModelElement == null) {
				ret.add(0);
				continue;
			}
			ret.add(dataModelElement.getId());
		}
		return ret;
	}

	public static ArrayList<ContentObjectData> toContentDatas(List<? extends IContentObject> contentObjects) {
		// Unlike toIdsList, this needs a non-null list with non-null elements.
		ArrayList<ContentObjectData> ret = new ArrayList<ContentObjectData>(contentObjects.size());
		for (IContentObject contentObject : contentObjects) {
			ret.add(new ContentObjectData(contentObject.getContentobjectType(), contentObject.getId()));
		}
		return ret;
	}

	public static <T extends IDataModelElement> boolean containsById(List<T> elements, T element) {
		return indexOfById(elements, element) != -1;
	}

	public static <T extends IDataModelElement> int indexOfById(List<T> elements, T element) {
		// A null element is never found; list entries must be non-null since getId is called on
		// each.
		if (element == null) return -1;
		int elementId = element.getId();
		for (int i = 0; i < elements.size(); i++) {
			// Returns the first match, so with duplicate ids later positions are not seen.
			if (elements.get(i).getId() == elementId) {
				return i;
			}

		}
		return -1;
	}

	// returns the index of the removed element if found, or -1 if not found
	public static <T extends IDataModelElement> int removeById(List<T> elements, T element) {
		int index = indexOfById(elements, element);
		if (index == -1) return -1;
		// Removes only the first element with that id; duplicates stay in the list.
		elements.remove(index);
		return index;
	}

	public static <T extends IDataModelElement> boolean replaceById(List<T> elements, T oldElement, T newElement) {
		boolean found = false;
		int oldElementId = oldElement.getId();
		// Unlike indexOfById the loop does not stop, so every match is replaced: in ids [5,7,5],
		// replacing id 5 sets positions 0 and 2.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).getId() == oldElementId) {
				elements.set(i, newElement);
				found = true;
			}
		}
		return found;
	}

	public static <T extends IDataModelElement> boolean equalsByIds(T element1, T element2) {
		// Two nulls count as equal; one null against an element does not.
		if (element1 == null) return element2 == null;
		if (element2 == null) return false;
		return element1.getId() == element2.getId();
	}

	public static String strList2String(List<String> strList, boolean toLowerCase) {
		if (ListUtil.isEmpty(strList))
			return "";
		StringBuilder sb = new StringBuilder();
		for (String s : strList) {
			// Each string is wrapped in brackets: ["A","b"] with toLowerCase gives "[a][b]".
			sb.append("[").append(toLowerCase ? s.toLowerCase() : s).append("]");
		}
		return sb.toString();
	}
	
	public static <T extends IDataModelElement> int getId(T element) {
		// Null maps to 0, the same id toIdsList writes for null elements.
		return (element == null) ? 0 : element.getId();
	}

}
