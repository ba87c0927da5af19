/*
 * Builds a group of matrix flow control instructions for a module, taking the group definition
 * from the module's dictionary. New groups start unfolded, and a copy is attached to the same
 * parent as the group it came from.
 */
package ru.dorroria.xjob.job;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtMatrixFlowControl;

//=====================================================//
//=== Class for saving all matrix flow control data ===//
//=====================================================//

/**
 * Group of instructions for matrix flow control
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MatrixFlowControl", namespace = "ru.dorroria.xjob.job")
public class JobMatrixFlowControl extends JobGroup {
    //===============================//
    //=== Constructors definitions ==//
    //===============================//

    JobMatrixFlowControl() {
    }

    public JobMatrixFlowControl(JobModule parent) throws JobException {
        // Throws JobException when the group cannot be created from the module's dictionary.
        super(parent, DtMatrixFlowControl.getGroup(parent.getDtModule().getDict()), true, false);
        setUnfolded(true);
    }

    @Override
    public JobObject getCopy() {
        JobMatrixFlowControl copyControl = (JobMatrixFlowControl)super.getCopy();
        // A null copy from the superclass is passed back unchanged, with no parent set.
        if(copyControl == null)
            return null;
        copyControl.setParent(getParent());
        return copyControl;
    }
}
