/*
 * Base behaviour shared by job objects: a parent link, a correctness flag, a generated id and an
 * optional parse-tree node that is kept pointing back at its owner. The owning Job is found by
 * walking parent links, and both event dispatch and dictionary lookup depend on that walk. State
 * changes are recorded as undo commands through the singleton undo manager, which drops them while
 * it is locked. JAXB maps the id and the node reference as attributes, while Java serialization
 * stores only the parent and the flag.
 */
package ru.dorroria.xjob.job;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.xjob.job.undo.JobChangeCommand;
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.dorroria.xjob.parser.tree.Node;

@JobObjectAnnotation(singleChildren = {"getNode"})
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class JobAbstractObject implements JobObject, JobUnique, Serializable {

    @XmlTransient
    private static final long serialVersionUID = -2492463808251807642L;

    @XmlTransient    
    private JobObject parent;

    /**
     * Признак корректности объекта
     * */
    @XmlTransient    
    private boolean correct = true;

    // Exposed to XML as an ID so that other elements can refer to this object by IDREF; the
    // adapter collapses whitespace in the value.
    @XmlAttribute(name = "id")
    @XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
    @XmlID
    String id = null;    
    
    /**
     * Ссылка на внутреннее представление
     */
    @XmlAttribute(name = "nodeid")
    @XmlIDREF
    private Node node = null;

    @Override
    public JobObject getParent() {
        return parent;
    }

    @Override
    public void setParent(JobObject value) {
        parent = value;
    }

    /**
     * Уникальный ID объекта
     */
    @Override
    public String getId() {
        return id;
    }

    // Shared by every instance in the JVM, so ids are unique only within one run: the first call
    // yields "JO1", the next "JO2".
    @XmlTransient
    protected static int idseq = 1;

    /**
     * Генерирует новый ID объекта вида "JO" + порядковый номер
     */
    @Override
    public void generateID() {
        id = "JO" + idseq++;

    }

    @Override
    public JobObject getCopy() {

        try {
            
            // Requires an accessible no-arg constructor in the concrete subclass. The copy gets no
            // id and no parent, only the node and the flag.
            JobAbstractObject copyJobObject = (JobAbstractObject) getClass().newInstance();
            
            if(node != null) {
                Node copy_node = node.getCopy();
                copyJobObject.setNode(copy_node);
                copy_node.setJobObject(copyJobObject);
            }

            copyJobObject.correct = correct;

            return copyJobObject;

        } catch (IllegalAccessException | InstantiationException e) {
        }


        // Reached only when reflective instantiation fails, so callers can receive null.
        return null;
    }

    /**
     * Заполняет поля и другие младшие объекты корректно. <br> Данный метод
     * обязательно вызывается для каждого вновь созданного объекта, после того
     * как его поля были заполнены. В данном случае метод проставляет связи
     * родители-сыновья для всех объектов в иерархии.
     *
     * @param parent Родительский элемент
     */
    @Override
    public void doAfterLoad(Object parent) {
        // Any parent that is not a JobObject is only reported on stdout, which leaves the parent
        // unset and the node back-link unrestored.
        if (parent instanceof JobObject) {
            setParent((JobObject) parent);

            if(node != null) {
                node.setJobObject(this);
            }
        }
        else System.out.println(parent.getClass().getName()+" instead of JobObject");
    }

    @Override
    public void doBeforeSave() {
    }

    // The event is silently dropped when the object is not attached to a Job or that Job has no
    // manager.
    final void sendEvent(JobEvent e) {
        Job job = getJob();
        if(job != null && job.getManager() != null)
            job.getManager().performUpdate(e);
    }
    
    /**
     * Возвращает Job, владельцем которого является объект, хотя он может быть
     * владельцем параметра
     *
     * @return Оболочка, владельцем которой является объект, или null, если
     * объект не привязан к Job
     */
    @Override
    public final Job getJob() {

        // Starts from this object, so a Job returns itself. A parameter under a module under a job
        // reaches the job after two steps, and null is returned when the chain runs out.
        JobObject result = this;

        do {
            if (result instanceof Job) return (Job) result;
            result = result.getParent();
        } while (result != null);

        return null;
    }

    @Override
    public String getDtLevel() {
        // Delegates upward, so an object without a parent must override this method.
        return getParent().getDtLevel();
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
        if (node != null) {
            node.setJobObject(this); // ссылка на job object
        }
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public boolean isCorrect() {
        return correct;
    }
    
    public DtDictionary getDictionary()
    {
        Job job = getJob();
        if (job != null)
            return job.getDict();
        return null;
    }    

    void updateCorrect(JobObject changeCorrectObject) {
    }

    void setCorrect(boolean value) {
        // An unchanged value returns early, so no undo command is recorded. After the assignment,
        // !correct is the old value: switching true to false records old true and new false.
        if(value == correct) return;
        correct = value;
    	storeReplaceCommand(ReplaceCommand.Type.ValueCorrect, !correct, correct);
    }
    
    final void storeCommand(JobUndoCommand command) {
    	// While the manager is locked, the command is killed instead of queued.
    	if(JobUndoManager.getInstance().isLock())
    		command.die();
    	else
    		JobUndoManager.getInstance().addCommand(command);    	
	}
    
    // These helpers test the lock before building a command, so nothing is created while undo is
    // locked.
    final void storeAddCommand(JobListCommand.Type type, Object child, int pos) {
    	if(!JobUndoManager.getInstance().isLock())
    		storeCommand(JobListCommand.createAdd(type, this, child, pos));
	}
    
    final void storeRemoveCommand(JobListCommand.Type type, Object child, int pos) {
    	if(!JobUndoManager.getInstance().isLock())
    		storeCommand(JobListCommand.createRemove(type, this, child, pos));
    }
    final void storeReplaceCommand(ReplaceCommand.Type type, Object oldValue, Object newValue) {
    	if(!JobUndoManager.getInstance().isLock())
    		storeCommand(ReplaceCommand.create(type, this, oldValue, newValue));
	}
    final void storeChangeCommand(JobChangeCommand.Type type, Object oldValue, Object newValue) {
    	if(!JobUndoManager.getInstance().isLock())
    		storeCommand(JobChangeCommand.create(type, this, oldValue, newValue));
    }
	
	// Returns true only when the command was added and begun. When locked, the command is killed
	// and false is returned.
	final boolean storeBeginCommand(JobUndoCommand command) {
		if(JobUndoManager.getInstance().isLock()) {
			command.die();
			return false;
		} else
			JobUndoManager.getInstance().addAndBeginCommand(command);
		return true;
    }

    // Only the parent and the flag are written; id and node come back null after deserialization.
    // readObject must read the fields in this same order.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(parent);

    	out.writeBoolean(correct);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        parent = (JobObject) in.readObject();
        correct = in.readBoolean();
    }

    private void readObjectNoData() throws ObjectStreamException {
    }
}
