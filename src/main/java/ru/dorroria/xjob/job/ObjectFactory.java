package ru.dorroria.xjob.job;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

import ru.dorroria.xjob.parser.tree.Node;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the ru.dorroria.xjob.job package. <p>An
 * ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {
    private final static QName _Job_QNAME = new QName("ru.dorroria.xjob.job", "job");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: ru.dorroria.xjob.job
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JobPROCSInstruction }
     *
     */
    public JobPROCSInstruction createJobPROCSInstruction() {
        return new JobPROCSInstruction();
    }

    /**
     * Create an instance of {@link JobAuxBuffer }
     *
     */
    public JobAuxBuffer createJobAuxiliaryBuffer() {
        return new JobAuxBuffer();
    }

    /**
     * Create an instance of {@link JobParMenu }
     *
     */
    public JobParMenu createJobParMenu() {
        return new JobParMenu();
    }

    /**
     * Create an instance of {@link JobMainBuffer }
     *
     */
    public JobMainBuffer createJobMainBuffer() {
        return new JobMainBuffer();
    }

    /**
     * Create an instance of {@link Job }
     *
     */
    public Job createJob() {
        return new Job();
    }

    /**
     * Create an instance of {@link JobLoop }
     *
     */
    public JobLoop createJobLoop() {
        return new JobLoop();
    }

    /**
     * Create an instance of {@link JobGroup }
     *
     */
    public JobGroup createJobGroup() {
        return new JobGroup();
    }

    /**
     * Create an instance of {@link JobSwitch }
     *
     */
    public JobSwitch createJobSwitch() {
        return new JobSwitch();
    }

    /**
     * Create an instance of {@link JobParameter }
     *
     */
    public JobParameter createJobParameter() {
        return new JobParameter();
    }

    /**
     * Create an instance of {@link JobOccurence }
     *
     */
    public JobOccurence createJobOccurence() {
        return new JobOccurence();
    }

    /**
     * {@link Node } instances are not created by this factory; always returns null.
     *
     */
    public Node createNode() {
        return null;
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Job }{@code >}
     *
     */
    @XmlElementDecl(namespace = "ru.dorroria.xjob.job", name = "job")
    public JAXBElement<Job> createJob(Job value) {
        return new JAXBElement<Job>(_Job_QNAME, Job.class, null, value);
    }
}
