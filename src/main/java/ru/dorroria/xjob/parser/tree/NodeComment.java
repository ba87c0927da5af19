/*
 * Tree node for a comment box. Each child is a NodeCommentLine holding one source line prefixed
 * with "** ", and the node lazily builds a JobCommentBox whose text is those lines without the
 * prefix. It can also be built from an existing JobCommentBox, turning each text line into a
 * prefixed child. On instruction assignment it picks the job object that should hold the comment,
 * using the anchor NodeRoot.findCommentAnchor gives for its position, and moves or replaces the
 * comment in that holder's list.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobCommentable;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.parser.GSLStreamState;

/**
 * Class NodeComment.
 * 
 */
@XmlRootElement(name = "nodecomm")
public class NodeComment extends NodeReflector {

	@XmlTransient
	JobCommentBox commentBox = null;

	public NodeComment(NodeRoot parent) {
		super(parent);
	}

	public NodeComment(JobCommentBox comBox, int line) {
		// Requires the box's job to already have a node, which must be a NodeRoot, and that node
		// becomes this node's parent.
		super((NodeRoot) comBox.getJob().getNode());
		if (comBox.getText() != null) {
			String[] comment_lines = comBox.getText().split("\\n");

			for (String comment_line : comment_lines) {
				String star_line = "** " + comment_line;
				nodes.add(new NodeCommentLine(this, star_line, //
						new GSLStreamState(line, 0), new GSLStreamState(line, star_line.length())));
				line++;
			}
		}
		comBox.setNode(this);
	}

	@Override
	public Node getCopy() {

		// The commentBox link is not copied; the copy rebuilds one from its copied lines on first
		// getJobObject.
		NodeComment copy_node = new NodeComment(parent);

		for (Node node : this.nodes) {
			Node copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}

		return copy_node;
	}

	@Override
	public JobCommentBox getJobObject() {
		// Built on first access from the current child lines.
		if (commentBox == null) {
			createJobObject();
		}

		return commentBox;
	}

	@Override
	public void setJobObject(JobObject jobObject) {
		this.commentBox = (JobCommentBox) jobObject;
	}

	private JobObject findCommentAnchor() {
		// Asks the parent for an anchor at this node's sibling index; if the node is not in that
		// list the index passed is -1.
		return parent.findCommentAnchor(parent.nodes.indexOf(this));
	}

	@Override
	void assignInstruction(JobObject parent, boolean sourceCode) {
		Job job = parent.getJob();
		JobCommentBox commentBox = getJobObject();

		if (parent instanceof JobLoop) {
			int index = this.parent.nodes.indexOf(this);
			JobModule module = null;

			// Scans forward from this comment's own index, so it attaches to the next module after
			// it in the same container.
			for (int i = index; i < this.parent.nodes.size(); i++) {
				if (this.parent.nodes.get(i) instanceof NodeModule) {
					module = (JobModule) this.parent.nodes.get(i).getJobObject();
					break;
				}
			}

			// Fallback order: the module found, then the argument as a module inside a loop, then
			// a value's owner, then the job.
			final JobCommentable holder;

			if (module != null) {
				holder = module;
			} else if (parent instanceof JobModule && parent.getParent() instanceof JobLoop) {
				holder = (JobCommentable) parent;
			} else if (parent instanceof JobValue) {
				holder = ((JobValue) parent).getOwner();
			} else {
				holder = parent.getJob();
			}

			// Skipped when the holder already contains this box, so repeated calls add no
			// duplicate.
			if (commentBox != null && holder != null && !holder.getComments().contains(commentBox)) {
				holder.addComment(commentBox);
				commentBox.addVisualizer(job.getBuffer().getVisualizer());
				commentBox.setAnchor(findCommentAnchor());
			}

			return;
		}
	}

	@Override
	public JobObject createJobObject() {

		// Every child must be a NodeCommentLine. Lines of two characters or fewer add nothing, and
		// the third character is dropped when it is a space: "** hi" gives "hi", "**x" gives "x",
		// "**" is skipped.
		StringBuilder commentText = new StringBuilder();

		for (Node node : nodes) {
			NodeCommentLine comment_line = (NodeCommentLine) node;

			if (comment_line.getValue().length() > 2) {
				if (commentText.length() > 0) {
					commentText.append("\n");
				}
				//' ' the first symbol in comment (after '**')
				if (comment_line.getValue().charAt(2) == ' ') {
					commentText.append(comment_line.getValue().substring(3));
				} else {
					commentText.append(comment_line.getValue().substring(2));
				}
			}
		}

		// Each call replaces the previous comment box with a new one.
		commentBox = new JobCommentBox();
		commentBox.setText(commentText.toString(), true);
		commentBox.setNode(this);

		return commentBox;
	}

	public void setText(String text) {
		// Read before the children are cleared, since the new lines are numbered from it; the
		// linked comment box text is not changed here.
		int line = getStartLine();
		nodes.clear();
		if (text != null) {
			String[] comment_lines = text.split("\\n");

			for (String comment_line : comment_lines) {
				String star_line = "** " + comment_line;
				nodes.add(new NodeCommentLine(this, star_line, //
						new GSLStreamState(line, 0), new GSLStreamState(line, star_line.length())));
				line++;
			}
		}
	}

	@Override
	public void assignInstruction() {
		final JobCommentBox comment = getJobObject();
		JobObject anchor = findCommentAnchor();

		if (anchor == null) {
			anchor = comment.getJob();
		}

		final JobCommentable current_holder = (JobCommentable) comment.getParent();
		final JobCommentable holder;

		if (anchor instanceof JobValue) {
			holder = ((JobValue) anchor).getOwner();
		} else if (anchor instanceof JobModule && anchor.getParent() instanceof JobLoop) {
			holder = (JobModule) anchor;
		} else {
			holder = root().getJob();
		}

		// Nothing is moved when holder and anchor are both unchanged; the visualizer and assigned
		// flag are still set below.
		if (current_holder != holder || comment.getAnchor() != anchor) {
			if (current_holder != null) {
				comment.setAnchor(anchor);
				// Removal from the old holder happens before placing in the new one, so the
				// comment is never listed in both.
				current_holder.removeComment(comment, true);
			}
			if (holder != null) {
				comment.setAnchor(anchor);

				// replace the comment starting on the same line, otherwise append it
				Boolean isTheNodeSet = false;
				for (int i = 0; i < holder.getComments().size(); i++) {
					// Matching by start line lets an edited comment take the slot of its earlier
					// version at the same position; every held comment must have a node.
					if (holder.getComments().get(i).getNode().getStartLine() == comment.getNode().getStartLine()) {
						isTheNodeSet = true;
						holder.setComment(i, comment, true);
						break;
					}
				}

				if (!isTheNodeSet) {
					holder.addComment(comment, true);
				}
			}
		}

		comment.addVisualizer(root.getJob().getBuffer().getVisualizer());
		setInstructionAssigned(true);
	}

	public NodeComment() {
	}
}
