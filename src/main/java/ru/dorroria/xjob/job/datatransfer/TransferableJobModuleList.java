package ru.dorroria.xjob.job.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;

public class TransferableJobModuleList implements Transferable {

    public static DataFlavor JobModuleListFlavor  = new DataFlavor(JobModule.class, "JobModuleList");

    private final ArrayList<JobModule> copiedModules = new ArrayList<>();


    public TransferableJobModuleList() {
        ;
    }

    public TransferableJobModuleList(JobModule module, @SuppressWarnings("unused") String lvl) {
        copiedModules.add(copy(module));
    }

    public TransferableJobModuleList(List<JobModule> modules) {
        List<List<JobBufferable>> outputs = new ArrayList<>(modules.size());
        Map<JobModule, JobModule> copyMap = new HashMap<>();
        for (JobModule m: modules) {
            JobModule copiedModule = copy(m);
            copiedModules.add(copiedModule);
            copyMap.put(m, copiedModule);
            outputs.add(m.getOutput().getOppositeBuffers());
        }
        connectIfthns(modules, copyMap);
    }

    /**
     * Static class which can be used to store module buffers data (owner module, class and type) or (if auxiliary) .getNumber()
     */
    public static class BufferInfo {
        private final JobModule owner;
        private final Class<?> clazz;
        private final DtParAuxBuffer.BufferType type;
        private byte number = -1;
        public BufferInfo(JobBufferable b) {
            this.owner = b.getOwner();
            this.clazz = b.getClass();
            this.type = b.getType();
            if (b instanceof JobAuxBuffer) {
                this.number = ((DtParAuxBuffer)((JobAuxBuffer)b).getDtParameter()).getNumber();
            }
        }
    }

    public TransferableJobModuleList(List<JobModule> modules, List<Map<BufferInfo, List<BufferInfo>>> connections) {
        Map<JobModule, JobModule> copyMap = new HashMap<>();
        for (JobModule m: modules) {
            JobModule copiedModule = copy(m);
            copiedModules.add(copiedModule);
            copyMap.put(m, copiedModule);
        }
        connectIfthns(modules, copyMap);
        connectBuffers(modules, copyMap, connections);
    }

    private JobModule copy(JobModule m){
        return (JobModule)m.getCopy();
    }

    private void connectBuffers(List<JobModule> modules, Map<JobModule, JobModule> copyMap, List<Map<BufferInfo, List<BufferInfo>>> connections) {
        JobLoop loop = new JobLoop();
        Job job = new Job();
        job.setDictionary(copiedModules.get(0).getDtModule().getDict());
        job.addLoop(loop);

        for (int i = 0; i < copiedModules.size(); i++) {
            loop.addModule(i, copiedModules.get(i));
        }

        for (int i = 0; i < modules.size(); i++) {
            JobModule origModule = modules.get(i);
            JobModule copyModule = copyMap.get(origModule);
            Map<BufferInfo, List<BufferInfo>> map = connections.get(i);
            for (BufferInfo origFrom: map.keySet()) {
                JobBufferable copyFrom = getSameBuffer(origFrom, copyModule);
                for (BufferInfo origTo: map.get(origFrom)) {
                    int idx = modules.indexOf(origTo.owner);
                    if (idx >= 0) {
                        JobBufferable copyTo = getSameBuffer(origTo, copiedModules.get(idx));
                        FlowOperations.connectBuffers(copyFrom, copyTo);
                    }
                }
            }
        }
        for (int i = 0; i < copiedModules.size(); i++) {
            copiedModules.get(i).setParent(null);
        }
        JobUndoManager.getInstance().commit(job, null);
    }

    private JobBufferable getSameBuffer(BufferInfo bufInfo, JobModule module) {
        if (bufInfo.clazz == JobMainBuffer.class) {
            if (bufInfo.type == DtParAuxBuffer.BufferType.INPUT) {
                return module.getInput();
            } else {
                return module.getOutput();
            }
        } else if (bufInfo.clazz == JobAuxBuffer.class) {
            for (JobAuxBuffer auxBuffer: module.getAuxiliaryBuffers()) {
                byte number = ((DtParAuxBuffer)auxBuffer.getDtParameter()).getNumber();
                if (number == bufInfo.number && bufInfo.type == auxBuffer.getType()) {
                    return auxBuffer;
                }
            }
        } else if (JobUtilities.isCompoundIfthn(module)) {
            return ((JobIfthnModule)module).getPseudoBuffer();
        }
        return null;
    }


    private void connectIfthns(List<JobModule> modules, Map<JobModule, JobModule> copyMap) {
        for (JobModule m: modules) {
            JobModule copiedModule = copyMap.get(m);
            // compound ifthns point to the corresponding ENDIF and ELSE modules, which must be relinked to their copies
            if (JobUtilities.isCompoundIfthn(m)) {
                JobIfthnModule ifthn = (JobIfthnModule)m;
                JobIfthnModule copiedIfthn = (JobIfthnModule)copiedModule;
                copiedIfthn.setEndifModule(copyMap.get(ifthn.getEndifModule()));
                if (ifthn.getElseModule() != null) {
                    copiedIfthn.setElseModule(copyMap.get(ifthn.getElseModule()));
                }
            }
            // IFTHN modules can be wrapped within another IFTHN module
            // we need to recurrently look up for parents for each copied modules and check if these parents are also groups of copied modules
            // if they are, recompose this outer IFTHN and the copied module in it, only if this module is not ELSE or ENDIF, that should stay same
            // if no such group is found, remove parents from this copied module
                   if (m.getIfthnParent() != null && !m.getName().equals("ELSE")  && !m.getName().equals("ENDIF")){

                JobIfthnModule parentIfthn = m.getIfthnParent();
                JobModule prevParent = m;
                while (parentIfthn != null && !modules.contains(parentIfthn)) {
                    prevParent = parentIfthn;
                       parentIfthn = parentIfthn.getIfthnParent(); // for further check if the parent's outer IFTHN found by getIfthnParent() is also within the set of this copied modules and if true connect the copied inner parent IFTHN
                }

                       if (parentIfthn == null) { // there is no any outer IFTHN for this copied module
                    copiedModule.setIfthnParent(null);
                } else {
                    JobIfthnModule copyIfthn = (JobIfthnModule)copyMap.get(parentIfthn);
                       JobIfthnModule.Branch branch = parentIfthn.getBranch(prevParent);
                       copyIfthn.addModule(copiedModule, branch);
                }
            }
        }
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return copiedModules;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {JobModuleListFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JobModuleListFlavor.equals(flavor);
    }
}
