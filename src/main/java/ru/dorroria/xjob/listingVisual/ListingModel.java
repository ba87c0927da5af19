/*
 * Backs a listing viewer that browses run listings by four cascading choices: charge, project, job
 * name and listing number. Each level is a combo box model over directories under the project
 * root, and selecting an item there refreshes the next level down. The last level reads the
 * listing text and its companion index, which maps listing lines to job modules and records ERR or
 * WARN lines as module statuses. Job selection events pick the module whose lines
 * getCurrentContent shows, and ListingModelListener instances hear every change through
 * notifyListeners.
 */
package ru.dorroria.xjob.listingVisual;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobListingReviewer;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.telbeza.utils.Translator;

public class ListingModel implements JobVisualizer {
    static final String SEP = System.getProperty("file.separator");
    private final Job currentJob;
    private final ListingReviewer listingReviewer;
    private File file;
    private List<String> lines = new ArrayList<>();
    private final StringBuilder buffer = new StringBuilder();
    private final List<ListingModelListener> listeners = new ArrayList<>();
    /**
     * Parallel to lines: entry i is the module that listing line i+1 belongs to, or null. It is
     * only usable when its size equals the size of lines.
     */
    private List<JobModule> indModules = new ArrayList<>();
    /**
     * Filled by openIndex and read by ListingReviewer. A module maps to ERROR if any of its lines
     * contains ERR, otherwise to WARNING if one contains WARN.
     */
    private final HashMap<JobModule, JobListingReviewer.Status> moduleStatuses = new HashMap<>();
    /**
     * Set only through setSelectedModule from update, to the single selected non-library module or
     * null.
     */
    private JobModule selectedModule = null;

    /**
     * The four lists form a chain, charge to project to job to listing, and each setSelectedItem
     * refreshes the next list. One selection at the top can therefore reload a listing file.
     */
    private final ElementsListModel chargeList = new ChargeListModel();
    private final ElementsListModel projectList = new ProjectListModel();
    private final ElementsListModel jobList = new JobListModel();
    private final ElementsListModel listingList = new ListingListModel();

    /**
     * Registers as a job visualizer so update hears module selections, and installs the reviewer
     * that reports module statuses to the job.
     */
    public ListingModel(Job job) {
        currentJob = job;
        currentJob.addVisualizer(this);
        listingReviewer = new ListingReviewer();
        currentJob.setListingReviewer(listingReviewer);

        // The project path's parent directory name is taken as the charge and its own name as the
        // project. For example, a path ending in CH01/projA selects charge CH01 and project projA,
        // if both are listed.
        String projPath = Util.getProjectPath();
        if (projPath != null) {
            File projPathFile = new File(projPath);
            String ch = projPathFile.getParentFile().getName();
            // Filling the charge list selects a first charge, which cascades down to a listing
            // before the project path is applied.
            chargeList.updateList();
            if (chargeList.getElements().contains(ch)) {
                chargeList.setSelectedItem(ch);
                String pr = projPathFile.getName();
                if (projectList.getElements().contains(pr)) {
                    projectList.setSelectedItem(pr);
                }
            }
        }
    }

    public ElementsListModel getChargeList() {
        return chargeList;
    }

    public ElementsListModel getProjectList() {
        return projectList;
    }

    public ElementsListModel getJobList() {
        return jobList;
    }

    public ElementsListModel getListingList() {
        return listingList;
    }

    public ListingReviewer getListingReviewer() {
        return listingReviewer;
    }

    public Job getCurrentJob() {
        return currentJob;
    }

    /**
     * Keeps its own element list and current selection instead of the storage of
     * DefaultComboBoxModel. Subclasses decide how selecting and refreshing cascade. updateList
     * replaces elements with a new list, so a list returned by getElements can go stale.
     */
    public abstract static class ElementsListModel extends DefaultComboBoxModel {
        protected String currentElement;
        protected java.util.List<String> elements = new ArrayList<>();

        @Override
        public Object getElementAt(int i) {
            return elements.get(i);
        }

        @Override
        public int getSize() {
            return elements.size();
        }

        @Override
        public Object getSelectedItem() {
            return currentElement;
        }

        public String getCurrentElement() {
            return currentElement;
        }

        public java.util.List<String> getElements() {
            return elements;
        }

        @Override
        abstract public void setSelectedItem(Object obj);

        abstract public void updateList();
    }

    class ChargeListModel extends ElementsListModel {
        @Override
        public void setSelectedItem(Object obj) {
            // Listeners hear the new charge before the project list is rebuilt under the charge
            // directory it now points to.
            currentElement = (String) obj;
            notifyListeners(ListingEventType.CHARGE_CHANGED);
            projectList.updateList();
        }

        /**
         * Re-selects the current charge even when it is unchanged, so the lower levels are rebuilt
         * too. A charge that has vanished is replaced by the first one, and an empty list gives a
         * null selection.
         */
        @Override
        public void updateList() {
            int oldAmount = elements.size();
            elements = getCharges();
            if (elements.size() != 0) {
                if (!elements.contains(currentElement)) {
                    setSelectedItem(elements.get(0));
                } else {
                    setSelectedItem(currentElement);
                }
            } else {
                setSelectedItem(null);
            }
            // Combo box listeners are told only when the number of entries differs from before.
            if (oldAmount != elements.size()) {
                fireContentsChanged(this, 0, elements.size());
            }
        }
    }

    class ProjectListModel extends ElementsListModel {
        @Override
        public void setSelectedItem(Object obj) {
            currentElement = (String) obj;
            notifyListeners(ListingEventType.PROJECT_CHANGED);
            jobList.updateList();
        }

        /**
         * Works the same way as the charge list, one level down. When the project's name is gone,
         * the first project in sorted order is taken.
         */
        @Override
        public void updateList() {
            int oldAmount = elements.size();
            elements = getProjects();
            if (elements.size() != 0) {
                if (!elements.contains(currentElement)) {
                    setSelectedItem(elements.get(0));
                } else {
                    setSelectedItem(currentElement);
                }
            } else {
                setSelectedItem(null);
            }
            if (oldAmount != elements.size()) {
                fireContentsChanged(this, 0, elements.size());
            }
        }
    }

    class JobListModel extends ElementsListModel {
        @Override
        public void setSelectedItem(Object obj) {
            currentElement = (String) obj;
            notifyListeners(ListingEventType.JOB_NAME_CHANGED);
            listingList.updateList();
        }

        /**
         * Unlike the other levels, it does not fall back to the first entry. When the current name
         * is missing, it tries the name of the job's own file and otherwise selects null.
         */
        @Override
        public void updateList() {
            int oldAmount = elements.size();
            elements = getJobNames();
            // The job file's name up to its first dot becomes the candidate. For example,
            // build.job gives build, and a name with no dot is kept whole.
            File f = Xjob.getXjob(getCurrentJob()).getJobPath(getCurrentJob());
            String jn = null;
            if (f != null) {
                jn = f.getName();
                int ind = jn.indexOf(".");
                if (ind < 0) {
                    ind = jn.length();
                }
                jn = jn.substring(0, ind);
            }
            if (elements.size() != 0) {
                if (!elements.contains(currentElement)) {
                    if (jn != null && elements.contains(jn)) {
                        setSelectedItem(jn);
                    } else {
                        setSelectedItem(null);
                    }
                } else {
                    setSelectedItem(currentElement);
                }
            } else {
                setSelectedItem(null);
            }
            if (oldAmount != elements.size()) {
                fireContentsChanged(this, 0, elements.size());
            }
        }
    }

    class ListingListModel extends ElementsListModel {
        @Override
        public void setSelectedItem(Object obj) {
            currentElement = (String) obj;
            notifyListeners(ListingEventType.LISTING_NUMBER_CHANGED);
            file = null;
            lines = new ArrayList<>();
            buffer.setLength(0);
            indModules = new ArrayList<>();
            if (currentElement != null) {
                file = new File(getCurrentListingFilePath());
                if (file.isFile()) {
                    // Lines are read while the reader reports ready. openIndex runs only after all
                    // lines are in memory, because it checks listing lines for ERR and WARN.
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        Integer lineNumber = 0;
                        while (reader.ready()) {
                            lines.add(reader.readLine());
                            lineNumber++;
                        }
                        openIndex();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    file = null;
                }
            }
            notifyListeners(ListingEventType.CONTENT_CHANGED);
        }

        @Override
        public void updateList() {
            int oldAmount = elements.size();
            elements = getListingNumbers();
            if (elements.size() != 0) {
                if (!elements.contains(currentElement)) {
                    // The last entry in sorted order is the default. For numbers 1, 2 and 3 that
                    // picks 3, but the sort is by file name, so 10 sorts before 9.
                    setSelectedItem(elements.get(elements.size() - 1));
                } else {
                    setSelectedItem(currentElement);
                }
            } else {
                setSelectedItem(null);
            }
            if (oldAmount != elements.size()) {
                fireContentsChanged(this, 0, elements.size());
            }
        }
    }

    /**
     * Reports the statuses that openIndex found, but only while the view is showing. Hidden, or
     * for a module with no entry, every query gives OK.
     */
    class ListingReviewer implements JobListingReviewer {
        private final List<JobListingReviewer.Listener> reviewerListeners = new ArrayList<>();

        private boolean isShowing;

        @Override
        public Status getModuleStatus(JobModule jobModule) {
            if ((moduleStatuses.containsKey(jobModule)) && isShowing) {
                return moduleStatuses.get(jobModule);
            } else {
                return Status.OK;
            }
        }

        @Override
        public void removeListener(JobListingReviewer.Listener listener) {
            reviewerListeners.remove(listener);
        }

        @Override
        public void addListener(JobListingReviewer.Listener listener) {
            reviewerListeners.add(listener);
        }

        /**
         * Called by openIndex both after clearing and after filling the statuses, so reviewer
         * listeners re-query getModuleStatus.
         */
        public void statusesChanged() {
            for (JobListingReviewer.Listener listener : reviewerListeners) {
                listener.listingChanged();
            }
        }

        public void setShowing(boolean showing) {
            this.isShowing = showing;
            statusesChanged();
        }
    }

    public String getCharge() {
        return chargeList.getCurrentElement();
    }

    public String getProject() {
        return projectList.getCurrentElement();
    }

    public String getJobName() {
        return jobList.getCurrentElement();
    }

    public String getListingNumber() {
        return listingList.getCurrentElement();
    }

    /**
     * The system property wins. When it is unset, the proj_root environment variable is copied
     * into it once, and null is returned if neither exists.
     */
    private String getProjRoot() {
        if (System.getProperty("cluster.proj_root") == null && System.getenv("proj_root") != null) {
            System.getProperties().put("cluster.proj_root", System.getenv("proj_root"));
        }
        return System.getProperty("cluster.proj_root");
    }

    private String getChargeDirectory() {
        return getProjRoot() + SEP + getCharge();
    }

    private String getProjectDirectory() {
        return getChargeDirectory() + SEP + getProject();
    }

    private String getJobsDirectory() {
        return getProjectDirectory() + SEP + "JOBS";
    }

    private String getListingsDirectory() {
        return getProjectDirectory() + SEP + "LISTS";
    }

    /**
     * Builds root/charge/project/LISTS/job.number.list; a null part becomes the text null in the
     * path.
     */
    public String getCurrentListingFilePath() {
        return getListingsDirectory() + SEP + getJobName() + "." + getListingNumber() + ".list";
    }

    private String getListingFilePath(String listingNumb) {
        return getListingsDirectory() + SEP + getJobName() + "." + listingNumb + ".list";
    }

    /**
     * Swaps the trailing .list for .index, so job.3.list pairs with job.3.index in the same
     * directory.
     */
    private String getCurrentIndexFileName() {
        String listingFileName = getCurrentListingFilePath();
        if (!listingFileName.endsWith(".list")) {
            return "";
        } else {
            int ind = listingFileName.lastIndexOf(".list");
            return listingFileName.substring(0, ind) + ".index";
        }
    }

    private String getIndexFileName(String listingNumb) {
        String listingFileName = getListingFilePath(listingNumb);
        if (!listingFileName.endsWith(".list")) {
            return "";
        } else {
            int ind = listingFileName.lastIndexOf(".list");
            return listingFileName.substring(0, ind) + ".index";
        }
    }

    /**
     * A null listing number counts as having an index.
     */
    public boolean isIndexFileExists(String listingNumb) {
        return listingNumb == null || new File(getIndexFileName(listingNumb)).isFile();
    }

    /**
     * True only when openIndex produced one module entry per listing line. An empty or failed
     * index leaves the map empty, so content is then shown unfiltered.
     */
    public boolean isIndexFileWasCorrectlyRead() {
        return lines.size() == indModules.size();
    }

    /**
     * A charge is a directory directly under the project root whose name has exactly four
     * characters and which holds at least one project. The result is empty when the root is
     * undefined or unreadable.
     */
    public List<String> getCharges() {
        List<String> charges = new ArrayList<>();
        if (getProjRoot() != null) {
            File dir = new File(getProjRoot());
            File[] files = dir.listFiles();
            if (files == null) files = new File[0];
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()
                        && file.getName().length() == 4
                        && hasChargeProjects(file.getName())) {
                    charges.add(file.getName());
                }
            }
        }
        return charges;
    }

    /**
     * A project is any subdirectory of the charge that directly contains an entry named
     * .gvtProject. A null listFiles result is treated as an empty directory.
     */
    public List<String> getProjects() {
        List<String> projects = new ArrayList<>();
        File dir = new File(getChargeDirectory());
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                File[] projFiles = file.listFiles();
                if (projFiles != null) {
                    // The labelled break stops at the first marker, so each project is added once.
                    loop:
                    for (File prFile : projFiles) {
                        if (prFile.getName().equals(".gvtProject")) {
                            projects.add(file.getName());
                            break loop;
                        }
                    }
                }
            }
        }
        return projects;
    }

    /**
     * A job name is the part before the first dot of each .list file in LISTS. For example,
     * a.1.list, a.2.list and b.1.list give a and b.
     */
    public ArrayList<String> getJobNames() {
        ArrayList<String> jobNames = new ArrayList<>();
        File dir = new File(getListingsDirectory());
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".list")) {
                String name = file.getName();
                int ind = name.indexOf(".");
                name = name.substring(0, ind);
                // Sorting puts names sharing a prefix next to each other, so comparing with the
                // last entry added is enough to drop repeats.
                if (jobNames.size() == 0 || !jobNames.get(jobNames.size() - 1).equals(name)) {
                    jobNames.add(name);
                }
            }
        }
        return jobNames;
    }

    public ArrayList<String> getListingNumbers() {
        ArrayList<String> listingNumbers = new ArrayList<>();
        File dir = new File(getListingsDirectory());
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        // Without a selected job there are no listing numbers.
        if (getJobName() != null) {
            for (File file : files) {
                if (file.isFile() && isListingForJob(file.getName(), getJobName())) {
                    String name = file.getName();
                    int ind1 = name.indexOf(".");
                    int ind2 = name.lastIndexOf(".");
                    // The number is the text between the first and last dots, so build.12.list
                    // gives 12.
                    name = name.substring(ind1 + 1, ind2);
                    listingNumbers.add(name);
                }
            }
        }
        return listingNumbers;
    }

    public boolean hasChargeProjects(String charge) {
        File dir = new File(getProjRoot() + SEP + charge);
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                File[] projFiles = file.listFiles();
                if (projFiles != null) {
                    for (File prFile : projFiles) {
                        if (prFile.getName().equals(".gvtProject")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares the parts before the first dot of both names and requires the .list suffix. For
     * example, build.3.list matches job build or build.job, while build.3.index does not.
     */
    public boolean isListingForJob(String listingFileName, String jobFileName) {
        int indJob = jobFileName.indexOf(".");
        if (indJob < 0) {
            indJob = jobFileName.length();
        }
        int indListing = listingFileName.indexOf(".");
        if (indListing < 0) {
            indListing = listingFileName.length();
        }
        String jobName = jobFileName.substring(0, indJob);
        String listingName = listingFileName.substring(0, indListing);
        return listingFileName.endsWith(".list") && jobName.equals(listingName);
    }

    /**
     * Concatenates the four selections with no separator; a null selection appends the text null.
     */
    public String getStringOfValues() {
        StringBuilder str = new StringBuilder();
        str.append(getCharge());
        str.append(getProject());
        str.append(getJobName());
        str.append(getListingNumber());
        return str.toString();
    }

    /**
     * Uses the shared buffer. With one module selected and a complete index, only lines mapped to
     * that module are returned, each ending in a newline. Otherwise the whole listing is returned,
     * and nothing when no listing is selected.
     */
    public String getCurrentContent() {
        String str;
        buffer.setLength(0);
        try {
            if (getListingNumber() != null) {
                if (selectedModule != null
                        && isIndexFileExists(getListingNumber())
                        && isIndexFileWasCorrectlyRead()) {
                    for (int i = 0; i < lines.size(); i++) {
                        if (selectedModule.equals(indModules.get(i))) {
                            buffer.append(lines.get(i));
                            buffer.append("\n");
                        }
                    }
                    // A module with no mapped lines gets an explanatory line instead of an empty
                    // view.
                    if (buffer.length() == 0) {
                        buffer.append("There are no records for module ").append(selectedModule.getName()).append("\n");
                    }
                } else {
                    for (String str1 : lines) {
                        buffer.append(str1);
                        buffer.append("\n");
                    }
                }
            }
            str = buffer.toString();
            // An undefined project root replaces whatever was built.
            if (getProjRoot() == null) {
                str = "The project root directory is not defined";
            }
        } catch (Throwable ex) {
            // Catches any Throwable, including running out of memory while building the text. It
            // returns a message instead of the content and warns on the status bar.
            str = "File is too large for displaying in JobEditor";
            Xjob.getXjob(getCurrentJob()).getStatusBar().viewMessage(String.format(
                    Translator.translateJobEditor("FILE_TO_LARGE"),
                    getCurrentListingFilePath()), XjobStatusBar.Type.WARNING, 0);
            ex.printStackTrace();
        }
        return str;
    }

    public JobModule getSelectedModule() {
        return selectedModule;
    }

    /**
     * Listeners re-read getCurrentContent after this event to show the new module's lines.
     */
    private void setSelectedModule(JobModule jm) {
        selectedModule = jm;
        notifyListeners(ListingEventType.CURRENT_MODULE_CHANGED);
    }

    /**
     * Rebuilds the line-to-module map and module statuses for the current listing. It expects
     * lines to be loaded, and each index line has the form listingLine:moduleNumber. Any failure
     * clears both structures and shows a status bar warning.
     */
    public void openIndex() {
        indModules.clear();
        moduleStatuses.clear();
        // Listeners are told once the old statuses are gone and again at the end.
        listingReviewer.statusesChanged();

        // Modules are numbered from 1: non-library modules among the top-level instructions in
        // order, then every loop's modules. For two top-level modules and one loop holding one
        // module, the loop's module is number 3.
        Map<Integer, JobModule> modulesNumbers = new HashMap<>();
        int n = 0;
        for (JobInstruction ji : currentJob.getInstructions()) {
            if (ji instanceof JobModule && !(ji instanceof JobLibrary)) {
                n++;
                modulesNumbers.put(n, (JobModule) ji);
            }
        }
        for (JobLoop jl : currentJob.getLoops()) {
            for (JobModule jlm : jl.getModules()) {
                n++;
                modulesNumbers.put(n, jlm);
            }
        }

        // With no index beside an existing listing, the map stays empty and the listing is shown
        // whole.
        if (!new File(getCurrentIndexFileName()).isFile() && new File(getCurrentListingFilePath()).isFile()) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(getCurrentIndexFileName()))) {
            int i = 0; //number of listing lines already mapped to modules
            while (reader.ready()) {
                String line = reader.readLine();
                int ind = line.indexOf(":");
                // The number before the colon is a line number starting at 1. It may not be below
                // 1 or below the count of lines already mapped.
                int indexValue = Integer.parseInt(line.substring(0, ind));//the line index is indexValue-1
                if (indexValue < 1 || indexValue < i) {
                    throw new Exception("Index file cannot be correctly read");
                }//line numbers start at 1, so 0 is incorrect
                while (i < indexValue - 1) { //lines without an index entry belong to no module
                    indModules.add(i, null);
                    i++;
                }
                // The module number must be at least 1. A number with no module in the map stores
                // a null module.
                int integer = Integer.parseInt(line.substring(ind + 1));
                if (integer < 1) {
                    throw new Exception("Index file cannot be correctly read");
                }
                JobModule jm = modulesNumbers.get(Integer.parseInt(line.substring(ind + 1)));
                indModules.add(jm);
                i++;
                // ERROR always overrides, while WARNING never replaces an earlier status. An entry
                // past the listing's last line makes lines.get throw into the catch branch.
                if (lines.get(i - 1).contains("ERR")) {
                    moduleStatuses.put(jm, JobListingReviewer.Status.ERROR);
                } else if (lines.get(i - 1).contains("WARN") && !moduleStatuses.containsKey(jm)) {
                    moduleStatuses.put(jm, JobListingReviewer.Status.WARNING);
                }
            }
            // Pads lines after the last index entry with null so both lists have equal size, which
            // isIndexFileWasCorrectlyRead checks.
            for (int j = indModules.size(); j < lines.size(); j++) {
                indModules.add(j, null);
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            String message = String.format(Translator.translateJobEditor("INDEX_FILE_READ_PROBLEM"), getCurrentIndexFileName());
            Xjob.getXjob(getCurrentJob()).getStatusBar().viewMessage(message, XjobStatusBar.Type.WARNING, 0);
            indModules.clear();
            moduleStatuses.clear();
        }
        listingReviewer.statusesChanged();
    }

    /**
     * Reacts only to module selection. Exactly one selected non-library module becomes the filter,
     * and any other count, including zero, clears it.
     */
    @Override
    public void update(JobEvent e) {
        if (e.getType() == JobEvent.Type.Modules_Selected) {
            int selCount = 0;
            List<JobModule> selectedModules = new ArrayList<>();
            for (JobInstruction ji : JobUtilities.getSelectedInstructions(currentJob)) {
                if (ji instanceof JobModule && !(ji instanceof JobLibrary)) {
                    selCount++;
                    selectedModules.add((JobModule) ji);
                }
            }
            if (selCount != 1) {
                setSelectedModule(null);
            } else {
                setSelectedModule(selectedModules.get(0));
            }
        }
    }

    public void addListener(ListingModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ListingModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called in the order added, on the calling thread.
     */
    public void notifyListeners(ListingEventType type) {
        for (ListingModelListener listener : listeners) {
            listener.modelChanged(type);
        }
    }

}
