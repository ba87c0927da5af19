/*
 * A job module that keeps its name in its own XML attribute field. The name is taken from the
 * dictionary module at construction and carried over by getCopy. Each rename records an undo entry
 * holding the old and new names, then notifies listeners.
 */
package ru.dorroria.xjob.job;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.xjob.job.undo.ReplaceCommand;

@JobObjectAnnotation( listsOfChildren = { "getGroups" }, singleChildren = { "getInput"
        , "getOutput" } )
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UndefinedModule")
public class JobUndefinedModule extends JobModule {

  @XmlAttribute(required = true)
  String name = "";

  // JAXB needs a no-argument constructor to unmarshal; the name then starts empty until the
  // attribute is read.
  JobUndefinedModule() {
    super();
  }

  JobUndefinedModule(DtModule mod, DtOption defaultOption, boolean setDefaultValues)
          throws JobException {
    super(mod, defaultOption, setDefaultValues);
    name = mod.getName();
  }

  @Override
  public JobObject getCopy() {
    JobUndefinedModule um = (JobUndefinedModule) super.getCopy();
    // A null copy from the superclass is passed through unchanged.
    if (um == null)
      return null;
    um.name = name;
    return um;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    // The previous name is captured before the overwrite, so both the undo command and the change
    // event carry it.
    String oldName = this.name;
    this.name = name;
    storeReplaceCommand(ReplaceCommand.Type.UndefModuleName, oldName, name);
    sendEvent(new JobEvent(this, JobEvent.Type.Module_Name_Changed, oldName));
  }

}
