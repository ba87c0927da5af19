/*
 * Keeps a text snapshot of the buffer lines a parse node spans, keyed by that node, so the text
 * can be handed back once later. The saver starts locked: save and restore do nothing until unlock
 * is called. replace re-keys a snapshot from an old node to a new one and ignores the lock.
 */
package ru.dorroria.xjob.visualizers.text.buffer;

import java.util.HashMap;
import java.util.Map;

import ru.dorroria.xjob.parser.tree.NodeRoot;

class BufferSaver {

	private final Buffer buffer;
	private final Map<NodeRoot, StringBuilder> undo = new HashMap<>();
	private boolean lock = true;						//Признак блокировки Undo

	BufferSaver(Buffer buffer) {
		this.buffer = buffer;
	}

	boolean isLock() {
		return lock;
	}

	void lock() {
		lock = true;
	}

	void unlock() {
		lock = false;
	}

	void save(NodeRoot node) {
		if (lock || node == null) {
			return;
		}
		StringBuilder str = new StringBuilder();
		for (int step = node.getStartLine(); step <= node.getStopLine(); step++) {
			str.append(buffer.getLine(step).getText());
			str.append('\n');
		}
		// A second save for the same node overwrites its earlier snapshot.
		undo.put(node, str);
	}

	String restore(NodeRoot node) {
		if (lock || node == null) {
			return null;
		}
		// Removing the entry means each snapshot can be restored only once; a second call returns
		// null.
		StringBuilder sb = undo.remove(node);
		return sb != null ? sb.toString() : null;
	}

	boolean replace(NodeRoot oldNode, NodeRoot newNode) {
		if (oldNode == null || newNode == null) {
			return false;
		}
		StringBuilder sb = undo.remove(oldNode);
		if (sb != null) {
			undo.put(newNode, sb);
			return true;
		}
		return false;
	}
}
