package com.valvoza.convStructure;

/**
 * index is the position at creation; later insertions before it are not reflected.
 */
class LinkedListNode<T>  {
	T value;
	int index;
	
	/**
	 *  A value together with its index in the ordered list.
	 */
	public LinkedListNode(T valueParam, int indexParam) {
		value = valueParam;
		index = indexParam;
	}
	
}
