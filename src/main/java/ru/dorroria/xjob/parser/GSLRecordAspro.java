/*
 * Recognizes aspro constructs that begin at column 0 and turns them into tree nodes. matchAspro
 * tries four matchers in a fixed order: a whole brace block, a lone opening-brace line, a lone
 * closing-brace line, then a /MASPRO section. The brace matchers mark the parser position and
 * rewind on failure, so the next matcher starts from the same place. Command nodes carry a type: 0
 * for an opening line, 1 for a closing line, and 2 for a complete block.
 */
package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeAspro;
import ru.dorroria.xjob.parser.tree.NodeAsproCommand;
import ru.dorroria.xjob.parser.tree.NodeAsproScript;
import ru.dorroria.xjob.parser.tree.NodeRoot;

class GSLRecordAspro extends GSLRecord {

	GSLRecordAspro (GSLParser parser) {
		super(parser);
	}

	/**
	 * Both arguments are ignored, so matching always runs against the parser's own tree.
	 */
	public Node match (NodeRoot node, int version) {
		return matchAspro(parser.getTree());
	}
	@Override
	public Node match (NodeRoot node) {
		return match(node, -1);
	}

	Node matchAspro (NodeRoot node) {
		// Only constructs that begin at the start of a line qualify.
		if (parser.getColumn() != 0) {
			return null;
		}
		// The whole block is tried first, so a brace with a later closing brace becomes one
		// NodeAspro instead of separate opening and closing commands.
		NodeAspro nodeAspro = matchAsproBlock(node);
		if (nodeAspro != null) {
			return nodeAspro;
		}
		Node node1 = matchStart(node);
		if (node1 != null) {
			return node1;
		}
		if ((node1 = matchStop(node)) != null) {
			return node1;
		}
		return matchMasproBlock(node);
	}

	/**
	 * Находит аспро-блок и добавляет его в список.
	 * @param nodes Общий список узлов, в который следует добавить найденный.
	 * @return true, если удалось найти блок.
	 */
	boolean matchNodesList (List<Node> nodes) {
		// A null parent makes a closing brace yield a plain type 1 command that is not merged with
		// earlier opening commands.
		Node nodeAspro = matchAspro(null);
		if (nodeAspro != null) {
			nodes.add(nodeAspro);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Находит открывающую фигурную скобку аспро блока.
	 *
	 * @param node Узел родителя.
	 * @return Если найдена, возвращает узел аспро команды, иначе null.
	 */
	private Node matchStart (NodeRoot node) {
		parser.mark();
		if (parser.matchString("{", true, start, this.stop)) {
			// The rest of the line is consumed, so the command text spans the whole line.
			while (!parser.isEOL()) {
				parser.consume();
			}
			parser.clear();
			return new NodeAsproCommand(
				node, 0, parser.getText(start, parser.getStreamState()),
				start, parser.getStreamState()
			);
		} else {
			parser.rewind();
			return null;
		}
	}

	/**
	 * Находит закрывающую фигурную скобку аспро блока.
	 *
	 * @param node Узел родителя.
	 * @return Если найдена, возвращает узел аспро команды, иначе null.
	 */
	private Node matchStop (NodeRoot node) {
		parser.mark();
		if (parser.matchString("}", true, start, this.stop)) {
			while (!parser.isEOL()) {
				parser.consume();
			}
			parser.clear();
			if (node == null) {
				return new NodeAsproCommand(
					node, 1, parser.getText(start, parser.getStreamState()),
					start, parser.getStreamState()
				);
			}
			List<Node> nodes = node.getNodes();
			NodeAsproCommand nodeAsproCommand;
			Node asproStart = null;
			// Ищем с конца самую раннюю открывающую команду, идущую подряд перед закрывающей.
			for (int rindex = nodes.size() - 1; rindex >= 0; rindex--) {
				Node rnode = nodes.get(rindex);
				// Non-command nodes are skipped, and the scan stops at the first command that is
				// not an opening one. For example, with [close, open A, text, open B], it visits
				// B, then text, then A, stops at close, and keeps A.
				if (rnode instanceof NodeAsproCommand) {
					if (((NodeAsproCommand)rnode).type() != 0) {
						break;
					}
					asproStart = rnode;
				}
			}
			// The merged type 2 text runs from the earliest opening command's start to the end of
			// this line.
			if (asproStart != null) {
				GSLStreamState asStart = new GSLStreamState(
					asproStart.getStartLine(), asproStart.getStartPosition()
				);
				nodeAsproCommand = new NodeAsproCommand(
					node, 2,
					parser.getText(asStart, parser.getStreamState()),
					asStart, parser.getStreamState()
				);
			} else {
				nodeAsproCommand = new NodeAsproCommand(
					node, 1,
					parser.getText(start, parser.getStreamState()),
					start, parser.getStreamState()
				);
			}
			return nodeAsproCommand;
		} else {
			parser.rewind();
			return null;
		}
	}

	private NodeAspro matchMasproBlock (NodeRoot node) {
		if (!parser.matchString("/MASPRO", true, start, this.stop)) {
			return null;
		}
		NodeAspro nodeAspro;
		while (parser.consume() && !parser.matchString("/EOF", true, parser.getStreamState(), parser.getStreamState()));
		nodeAspro = new NodeAspro(node);
		// The created node is not stored; only its parent nodeAspro is returned.
		new NodeAsproScript(
			nodeAspro, parser.getText(start, parser.getStreamState()), start, parser.getStreamState()
		);
		return nodeAspro;
	}

	private NodeAspro matchAsproBlock (NodeRoot node) {
		parser.mark();
		if (!parser.matchString("{", true, start, this.stop)) {
			parser.rewind();
			return null;
		}
		while (true) {
			// If the input ends with no closing brace, the parser rewinds so the lone-brace
			// matchers can handle the line.
			if (!parser.consume()) {
				parser.rewind();
				return null;
			}
			if (parser.matchString("}", true, parser.getStreamState(), parser.getStreamState())) {
				break;
			}
		}
		parser.clear();
		NodeAspro nodeAspro = new NodeAspro(node);
		new NodeAsproCommand(
			nodeAspro, 2,
			parser.getText(start, parser.getStreamState()),
			start, parser.getStreamState()
		);	
		return nodeAspro;
	}
}
