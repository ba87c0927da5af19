/*
 * Maps each new node back to the old node it replaced; restore removes and returns that old node
 * once, with no lock.
 */
package ru.dorroria.xjob.visualizers.text.buffer;

import java.util.HashMap;
import java.util.Map;

import ru.dorroria.xjob.parser.tree.NodeRoot;

public class NodeSaver {

	private final Map<NodeRoot, NodeRoot> undo = new HashMap<>();

	void save(NodeRoot oldNode, NodeRoot newNode) {
		if (oldNode == null || newNode == null) {
			return;
		}
		undo.put(newNode, oldNode);
		return;
	}

	NodeRoot restore(NodeRoot node) {
		return undo.remove(node);
	}
}
