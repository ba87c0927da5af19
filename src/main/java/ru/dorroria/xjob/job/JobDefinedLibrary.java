/*
 * Represents a user-defined library that is both a job module and a library. The library data
 * lives in a nested LibProperties object, a JobAbstractLibrary. The outer methods forward node,
 * visualizer and parent changes to it so both objects stay in step. LibProperties in turn reports
 * its owner's parent as its own, which is why its owner link must be set after construction,
 * unmarshalling and copying.
 */
package ru.dorroria.xjob.job;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.xjob.parser.tree.Node;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DefinedLibrary",
        namespace = "ru.dorroria.xjob.job",
        propOrder = {"libProperties"})
public class JobDefinedLibrary extends JobModule implements JobLibrary {

    @XmlElement(required = true, namespace = "ru.dorroria.xjob.job")
    private LibProperties libProperties;

    // No-argument constructor for JAXB; libProperties is then filled from XML and gets its owner
    // in afterUnmarshal.
    JobDefinedLibrary(){
      super();
    }

    public JobDefinedLibrary(final DtModule mod, final DtOption first, final boolean setDefaultValues) throws JobException {
        super(mod, first, setDefaultValues);
        final String modId = mod.getId();
        // The type is characters 3 and 4 of the module id, so an id "ABCXYZ" gives type "XY" and
        // id "LIBRIXY"; ids shorter than 5 characters use the option's coding instead.
        final String type = modId.length() >= 5 ? modId.substring(3, 5) : getDtOption().getCoding();
        this.id = "LIBRI" + type;
        libProperties = new LibProperties(type, (byte) 1);
        libProperties.owner = this;
    }

    @Override
    public DtModule getDtLibrary() {
        return getDtModule();
    }

    @Override
    public String getName() {
        return getDtModule().getName() + " " + getType();
    }

    @Override
    public String getType() {
        return libProperties.getType();
    }

    @Override
    public byte getNumber() {
        return libProperties.getNumber();
    }

    @Override
    public void setNumber(byte newN) {
        setNumber(newN, false);
    }

    @Override
    public void setNumber(byte newN, boolean update_related) {
        libProperties.setNumber(newN, update_related);
    }

    @Override
    public String getOrigin() {
        return libProperties.getOrigin();
    }

    @Override
    public void setNode(Node node) {
        super.setNode(node);
        // Unlike addVisualizer and setParent, this tolerates libProperties not being assigned yet.
        if (libProperties != null) {
            libProperties.setNode(node);
        }
    }

    @Override
    public void addVisualizer(JobVisualizer vis) {
        super.addVisualizer(vis);
        libProperties.addVisualizer(vis);
    }

    @Override
    public void removeVisualizer(JobVisualizer vis) {
        super.removeVisualizer(vis);
        libProperties.removeVisualizer(vis);
    }

    @Override
    public void setParent(JobObject par) {
        super.setParent(par);
        libProperties.setParent(par);
    }

    @Override
    public JobObject getCopy() {
        final JobDefinedLibrary copyLibrary = (JobDefinedLibrary)super.getCopy();
        if (copyLibrary == null) {
            return null;
        }
        // A fresh LibProperties is built so the copy does not share library state with the
        // original, and its owner points at the copy.
        copyLibrary.libProperties = new LibProperties();
        copyLibrary.libProperties.setType(getType());
        // The number is written to the field directly, so no related objects are updated as
        // setNumber could do.
        copyLibrary.libProperties.number = getNumber();
        copyLibrary.libProperties.owner = copyLibrary;
        copyLibrary.libProperties.setNode(copyLibrary.getNode());
        return copyLibrary;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    private static class LibProperties extends JobAbstractLibrary {
        @XmlTransient
        JobDefinedLibrary owner;

        public LibProperties() {
        }

        /**
         * JAXB calls this after reading, passing the enclosing JobDefinedLibrary as parent.
         */
        private void afterUnmarshal(final Unmarshaller unmarshaller, final Object parent) {
            if (parent instanceof JobDefinedLibrary) {
                owner = (JobDefinedLibrary) parent;
            }
        }

        private LibProperties(final String type, final byte number) throws JobException {
            super(type, number);
        }

        @Override
        public String getOrigin() {
            return "defined by user";
        }

        @Override
        public JobObject getParent() {
            // Needs owner to be set, or this throws a NullPointerException.
            return owner.getParent();
        }
    }
}
