/*
 * Parses a "*GEOMOD" line of the form host: path into a NodeGeoMod with instruction-name, host and
 * path children. Once the keyword matches, problems become warnings or errors on the node rather
 * than a failed match. Host and path are copied into the node's JobGeoMod when it exists. match
 * attaches the node to the parser's tree. matchNodesList builds it with a null root, appends it to
 * the caller's list, and also registers the job's patches in the parser's dictionary.
 */
package ru.dorroria.xjob.parser;

import java.io.File;
import java.util.List;
import java.util.SortedSet;

import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeGeoMod;
import ru.dorroria.xjob.parser.tree.NodeGeoModHost;
import ru.dorroria.xjob.parser.tree.NodeGeoModPath;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

class GSLRecordGeoMod extends GSLRecord {
	private static final String name = "GEOMOD";

	GSLRecordGeoMod(GSLParser parser) {
		super(parser);
	}

	@Override
	public Node match(NodeRoot root) {
		return this.match(root, -1);
	}

	Node match(NodeRoot root, int i) {
		NodeGeoMod geomod = this.matchGeoMod(this.parser.getTree(), i);
		if (geomod != null) {
			// The job's patch list is read here, but unlike matchNodesList this path adds no
			// patches to the dictionary.
			JobGeoMod jGeoMod = geomod.getJobObject();
			jGeoMod.getPatchList();
		}
		return geomod;
	}

	NodeGeoMod matchGeoMod(NodeRoot root, int data_records) {
		if (this.parser.getColumn() != 0)
			return null;
		if (!this.parser.matchString("*", true, this.start, this.stop))
			return null;
		// The copy keeps the position of "*" so the name node can span "*GEOMOD".
		GSLStreamState state = new GSLStreamState(this.start);
		if (!this.parser.matchString("GEOMOD", true, this.start, this.stop))
			return null;

		NodeGeoMod node = new NodeGeoMod(root);
		new NodeInstructionName(node, "*" + this.parser.getText(this.start, this.stop), state, this.stop);

		// read host: path
		this.parser.skipWhitespace();
		this.parser.mark();
		// Reads a word ended by ':'; a word with a slash or backslash is taken as the path.
		// Example: "*GEOMOD srv: /m" gives host "srv", while "*GEOMOD /m" gives host "localhost",
		// a warning, and a rewind so "/m" is read again as the path.
		String parameter = this.parser.matchWord(this.start, this.stop, ':');
		int position = node.getStopPosition();
		if (parameter == null || parameter.contains("\\") || parameter.contains("/")) {
			node.add(new GSLWarning(Translator.translateJobEditor("GEOMOD_HOST_UNDEFINED")));
			new NodeGeoModHost(node, "localhost", this.start, this.stop);
			this.parser.rewind();
		} else {
			new NodeGeoModHost(node, this.parser.getText(this.start, this.stop), this.start, this.stop);
			if (node != null && node.getJobObject() != null) {
				JobGeoMod jGeoMod = node.getJobObject();
				jGeoMod.setHost(node.getHost());
			}
		}
		// position is the node's stop taken before the host node was added; a parameter starting
		// exactly there gets BAD_OFFSET.
		if (position == this.start.getPosition()) {
			node.add(new GSLError(Translator.translateJobEditor("BAD_OFFSET")));
		}

		// read path name
		parameter = this.parser.matchWord(this.start, this.stop);
		// A missing path still returns the node, carrying an error.
		if (parameter == null) {
			node.add(new GSLError(Translator.translateJobEditor("PATH_NOT_DEFINED")));
			return node;
		}
		position = node.getStopPosition();
		NodeGeoModPath path = new NodeGeoModPath(node, this.parser.getText(this.start, this.stop), this.start,
				this.stop);

		// check if the path exists
		if (!new File(path.getValue()).exists()) {
			path.add(new GSLError(Translator.translateJobEditor("FILE_NOT_EXIST")));
		}
		if (node != null && node.getJobObject() != null) {
			JobGeoMod jGeoMod = node.getJobObject();
			jGeoMod.setPath(node.getPath());
		}
		// Trailing text is consumed up to the end of the line; BAD_OFFSET is added if it starts at
		// the position recorded before the path node was added.
		if (!this.parser.isEOL()) {
			this.start = this.parser.getStreamState();
			while (!this.parser.isEOL())
				this.parser.consume();
			if (position == this.start.getPosition())
				node.add(new GSLError(Translator.translateJobEditor("BAD_OFFSET")));
		}
		return node;
	}

	/**
	 * The root parameter is not used; the node gets a null root.
	 */
	boolean matchNodesList(List<Node> nodes, NodeRoot root) {
		NodeGeoMod geomod = this.matchGeoMod(null, -1);
		if (geomod != null) {
			JobGeoMod jGeoMod = geomod.getJobObject();
			if (jGeoMod != null) {
				SortedSet<JobPatch> unsortedPatches = jGeoMod.getPatchList();
				// The cast requires a DtPatchedDictionary; a null dictionary passes the cast and
				// is then skipped by the check below.
				DtPatchedDictionary dictionary = (DtPatchedDictionary) this.parser.getDictionary();
				// Patches are added in the sorted set's iteration order; a JobPatch without a
				// DtPatch is skipped.
				for (JobPatch jp : unsortedPatches) {
					DtPatch patch = jp.getDtPatch();
					if (dictionary != null && patch != null)
						dictionary.addPatch(jp.getDtPatch());
				}
			}
			nodes.add(geomod);
			return true;
		}
		return false;
	}
}
