/*
 * Parses a "*GEOLIB" line of the form host: path into a NodeGeoLib with instruction-name, host and
 * path children. Once the keyword matches, problems are recorded as warnings or errors on the node
 * instead of failing the match. The host and path are also copied into the node's job object when
 * it has one. match hangs the node on the parser's tree, while matchNodesList builds it with a
 * null root and appends it to the caller's list.
 */
package ru.dorroria.xjob.parser;

import java.io.File;
import java.util.List;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeGeoLib;
import ru.dorroria.xjob.parser.tree.NodeGeoLibHost;
import ru.dorroria.xjob.parser.tree.NodeGeoLibPath;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

class GSLRecordGeoLib extends GSLRecord {
	private static final String name = "GEOLIB";

	GSLRecordGeoLib(GSLParser parser) {
		super(parser);
	}

	@Override
	public Node match(NodeRoot root) {
		return this.match(root, -1);
	}

	Node match(NodeRoot root, int i) {
		NodeGeoLib geolib = this.matchGeoLib(this.parser.getTree(), i);
		if (geolib != null)
			geolib.getJobObject();
		return geolib;
	}

	NodeGeoLib matchGeoLib(NodeRoot root, int data_records) {
		if (this.parser.getColumn() != 0)
			return null;
		if (!this.parser.matchString("*", true, this.start, this.stop))
			return null;
		// The copy keeps the position of "*" so the name node can span "*GEOLIB".
		GSLStreamState state = new GSLStreamState(this.start);
		if (!this.parser.matchString("GEOLIB", true, this.start, this.stop))
			return null;

		NodeGeoLib node = new NodeGeoLib(root);
		new NodeInstructionName(node, "*" + this.parser.getText(this.start, this.stop), state, this.stop);

		// read host: path
		this.parser.skipWhitespace();
		this.parser.mark();
		// Reads a word ended by ':'; a word with a slash or backslash is treated as the path
		// instead. Example: "*GEOLIB srv: /data/x" gives host "srv", while "*GEOLIB /data/x" gives
		// host "localhost", a warning, and a rewind so "/data/x" is read again below as the path.
		String parameter = this.parser.matchWord(this.start, this.stop, ':');
		int position = node.getStopPosition();
		if (parameter == null || parameter.contains("\\") || parameter.contains("/")) {
			node.add(new GSLWarning(Translator.translateJobEditor("GEOLIB_HOST_UNDEFINED")));
			new NodeGeoLibHost(node, "localhost", this.start, this.stop);
			this.parser.rewind();
		} else {
			new NodeGeoLibHost(node, this.parser.getText(this.start, this.stop), this.start, this.stop);
			if (node != null && node.getJobObject() != null) {
				node.getJobObject().setHost(node.getHost());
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
		NodeGeoLibPath path = new NodeGeoLibPath(node, this.parser.getText(this.start, this.stop), this.start,
				this.stop);

		// check if the path exists
		if (!new File(path.getValue()).exists()) {
			path.add(new GSLError(Translator.translateJobEditor("FILE_NOT_EXIST")));
		}
		if (node != null && node.getJobObject() != null) {
			node.getJobObject().setPath(node.getPath());
		}
		// Any trailing text is consumed up to the end of the line; BAD_OFFSET is added if it
		// starts at the position recorded before the path node was added.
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
		NodeGeoLib geolib = this.matchGeoLib(null, -1);
		if (geolib != null) {
			geolib.getJobObject();
			nodes.add(geolib);
			return true;
		}
		return false;
	}
}
