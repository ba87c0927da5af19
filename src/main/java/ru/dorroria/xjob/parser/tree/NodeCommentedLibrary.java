/*
 * Library node whose module is flagged as commented out; setDtModule reapplies the flag each time
 * a definition is set. Built from a JobDefinedLibrary, it lays out a single line in order: a name
 * child, the library type, the number, then parameters starting one column after the current stop
 * position, and finally the error nodes are assigned.
 */
package ru.dorroria.xjob.parser.tree;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import ru.dorroria.dict.DtModule;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "nodecommentedlib")
public class NodeCommentedLibrary extends NodeLibrary {

    @Override
    public void setDtModule(DtModule dtmodule) {
        super.setDtModule(dtmodule);
        // Set after the superclass call, which must leave module non-null.
        module.setCommentedOut(true);
    }

    public NodeCommentedLibrary() {
    }

    public NodeCommentedLibrary(NodeRoot parent) {
        super(parent);
    }

    /**
     * No parent is given here, so the node is not attached to any container by this constructor.
     */
    public NodeCommentedLibrary(JobDefinedLibrary library, int line) {
        module = library;
        dtmodule = library.getDtModule();
        library.setNode(this);
        String name = ModuleNaming.commentedLibraryDefinition();
        new NodeInstructionName(this, name, new GSLStreamState(line, 0), new GSLStreamState(line, name.length()));
        setType(ModuleNaming.getLibraryType(library), line);
        setNumber(library.getNumber());
        // Parameters start one column past the stop position reached after the name, type and
        // number.
        addParameters(new GSLStreamState(line, getStopPosition() + 1));
        assignErrorNodes();
    }
}
