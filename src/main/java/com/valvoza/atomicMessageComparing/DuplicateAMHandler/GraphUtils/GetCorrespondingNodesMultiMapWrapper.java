/*
 * Treats a directed multimap of node-to-node edges as undirected, so that a lookup finds every
 * node linked to a given node in either direction. The constructor builds an inverted copy of the
 * map once, and each lookup then merges the node's forward targets with its reverse sources.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.GraphUtils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.IDagPathMergerNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class GetCorrespondingNodesMultiMapWrapper implements ICorrespondingNodesMapper {
	
	private static final Logger log = Logger.getLogger(GetCorrespondingNodesMultiMapWrapper.class);

	Multimap<IDagPathMergerNode, IDagPathMergerNode> originalMap;
	Multimap<IDagPathMergerNode, IDagPathMergerNode> invertedMap;
	
	public GetCorrespondingNodesMultiMapWrapper(Multimap<IDagPathMergerNode, IDagPathMergerNode> originalMap) {
		super();
		this.originalMap = originalMap;
		this.invertedMap = ArrayListMultimap.<IDagPathMergerNode, IDagPathMergerNode>create();
		// invertFrom fills invertedMap with a copy of the edges taken at construction time.
		Multimaps.invertFrom(this.originalMap, invertedMap);
	}


	@Override
	public Collection<? extends IDagPathMergerNode> getCorrespondingNodes(
			IDagPathMergerNode node) {
		Set<IDagPathMergerNode> nodes = new HashSet<IDagPathMergerNode>();
		if (originalMap.containsKey(node)) {
			nodes.addAll(originalMap.get(node));
		}
		if (invertedMap.containsKey(node)) {
			nodes.addAll(invertedMap.get(node));
		}
		// For edges A->B and C->B, looking up B gives {A, C}, and a node with no edges gives an
		// empty set rather than null.
		return nodes;
	}

}
