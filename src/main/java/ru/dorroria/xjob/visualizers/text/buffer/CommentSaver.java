/*
 * Remembers the parse node a comment box held, keyed by that box, and hands it back once on
 * restore. Like the buffer saver it starts locked and ignores calls until unlocked.
 */
package ru.dorroria.xjob.visualizers.text.buffer;

import java.util.HashMap;
import java.util.Map;

import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.parser.tree.NodeComment;

class CommentSaver {

	private final Map<JobCommentBox, NodeComment> undo = new HashMap<>();
	private boolean lock = true;						//Признак блокировки Undo

	boolean isLock() {
		return lock;
	}

	void lock() {
		lock = true;
	}

	void unlock() {
		lock = false;
	}

	void save(JobCommentBox comment) {
		if (lock || comment == null || comment.getNode() == null) {
			return;
		}
		// The cast throws ClassCastException if the box's node is not a NodeComment.
		undo.put(comment, (NodeComment) comment.getNode());
		return;
	}

	NodeComment restore(JobCommentBox comment) {
		if (lock || comment == null) {
			return null;
		}
		return undo.remove(comment);
	}

}
