/*
 * Static helpers over a job's module graph, where modules sit in loops and are linked through
 * paired opposite buffers. One group turns grid coordinates of modules, buffers and comment boxes
 * into bounding rectangles, treating ELSE and parentless ENDIF as hidden. Another collects
 * selections, resets temporary data and links or unlinks buffers in both directions. The rest walk
 * the buffer graph upstream through input buffers, or follow loop numbers parsed from the procs
 * string or from post-processing values. No state is shared between calls; every method works only
 * on the objects passed in.
 */
package ru.dorroria.xjob.job;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import ru.dorroria.dict.DtParAuxBuffer.BufferType;
import ru.dorroria.util.GSLConstants;

public class JobUtilities {

    /**
     * True only for an IFTHN module that reports itself as compound; getPseudoBuffer relies on
     * this test before casting.
     */
    public static boolean isCompoundIfthn (JobModule module) {
        return (module instanceof JobIfthnModule) && ((JobIfthnModule)module).isCompound();
    }

    public static Rectangle getFlowBounds(Job job) {
        return getFlowBounds(job, false);
    }

    /**
     * Scans every visible module of every loop plus its auxiliary buffers and, unless modulesOnly,
     * module and job comment boxes. Width and height add one so that a single occupied cell gives
     * a 1x1 rectangle; modules at x 2 and 5 give x=2, width 4.
     */
    public static Rectangle getFlowBounds(Job job, boolean modulesOnly) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        // Converts a comment box's pixel width to grid cells: width 150 gives 150/80+1 = 2, so the
        // box counts as reaching two cells right of its x.
        int PRESUMABLE_CELL_WIDTH = 80;

        for (JobLoop loop : job.getLoops()) {
            for (JobModule module : loop.getModules()) {
                if (!isVisible(module)) continue;

                // Integer.MIN_VALUE marks an unplaced axis; X and Y are tested separately, so a
                // module placed on only one axis still widens that axis.
                if (module.getX() != Integer.MIN_VALUE) {
                    if (module.getX() < minX) minX = module.getX();
                    if (module.getX() > maxX) maxX = module.getX();
                }

                if (module.getY() != Integer.MIN_VALUE) {
                    if (module.getY() < minY) minY = module.getY();
                    if (module.getY() > maxY) maxY = module.getY();
                }

                for (JobAuxBuffer buffer : module.getAuxiliaryBuffers()) {
                    if (buffer.getX() != Integer.MIN_VALUE) {
                        if (buffer.getX() < minX) minX = buffer.getX();
                        if (buffer.getX() > maxX) maxX = buffer.getX();
                    }

                    if (buffer.getY() != Integer.MIN_VALUE) {
                        if (buffer.getY() < minY) minY = buffer.getY();
                        if (buffer.getY() > maxY) maxY = buffer.getY();
                    }
                }


                if (modulesOnly) continue;

                for (JobCommentBox commentBox : module.getComments()) {
                    // Comment boxes count only when placed on both axes; coordinates are rounded
                    // to the nearest cell.
                    if (commentBox.getX() != Integer.MIN_VALUE && commentBox.getY() != Integer.MIN_VALUE) {
                        int w = commentBox.getWidth() / PRESUMABLE_CELL_WIDTH + 1;

                        if (Math.round(commentBox.getX()) < minX) minX = Math.round(commentBox.getX());
                        if (Math.round(commentBox.getX() + w) > maxX) maxX = Math.round(commentBox.getX() + w);
                        if (Math.round(commentBox.getY()) < minY) minY = Math.round(commentBox.getY());
                        if (Math.round(commentBox.getY()) > maxY) maxY = Math.round(commentBox.getY());
                    }
                }
            }
        }

        if (!modulesOnly)
        for (JobCommentBox commentBox : job.getComments()) {
            if (commentBox.getX() != Integer.MIN_VALUE && commentBox.getY() != Integer.MIN_VALUE) {
                int w = commentBox.getWidth() / PRESUMABLE_CELL_WIDTH + 1;

                if (Math.round(commentBox.getX()) < minX) minX = Math.round(commentBox.getX());
                if (Math.round(commentBox.getX() + w) > maxX) maxX = Math.round(commentBox.getX() + w);
                if (Math.round(commentBox.getY()) < minY) minY = Math.round(commentBox.getY());
                if (Math.round(commentBox.getY()) > maxY) maxY = Math.round(commentBox.getY());
            }
        }

        // When nothing placed contributed an X, an empty rectangle at the origin is returned
        // instead of computing a width from the sentinel values.
        if (minX == Integer.MAX_VALUE) return new Rectangle(0, 0, 0, 0);
        return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    //TODO: maybe instructions there?
    public static Rectangle getBounds(Collection<? extends JobInstruction> modules) {
        // Unlike getFlowBounds, null or empty input gives null rather than an empty rectangle.
        if (modules == null || modules.isEmpty()) return null;
        
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (JobInstruction instr : modules) {
            // Only modules owned directly by a loop count; other instructions and modules with a
            // different parent are skipped.
            if (!(instr instanceof JobModule)) continue;

            JobModule module = (JobModule) instr;
            if (!(module.getParent() instanceof JobLoop)) continue;
            
            // A hidden module (ELSE or parentless ENDIF) is replaced by its enclosing IFTHN so the
            // bounds cover a drawn cell; if it has no IFTHN parent it is skipped.
            if (!isVisible(module))
                if(module.getIfthnParent() != null) module = module.getIfthnParent();
                else continue;
            
            if (module.getX()!= Integer.MIN_VALUE) {
                if (module.getX() < minX) minX = module.getX();
                if (module.getX() > maxX) maxX = module.getX();
            }

            if (module.getY() != Integer.MIN_VALUE) {
                if (module.getY() < minY) minY = module.getY();
                if (module.getY() > maxY) maxY = module.getY();
            }
        }
        // Null is returned if any axis received no coordinate at all.
        if (minX == Integer.MAX_VALUE || maxX == Integer.MIN_VALUE || minY == Integer.MAX_VALUE || maxY == Integer.MIN_VALUE)
            return null;
        return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /**
     * ELSE is never drawn; ENDIF is drawn only while attached to an IFTHN parent.
     */
    public static boolean isVisible (JobModule module) {
        if (module.getName().equals("ELSE")) return false;
        return !(module.getName().equals("ENDIF") && module.getIfthnParent() == null);
    }

    /**
     * Exact, case-sensitive match against the reserved names; a null name throws
     * NullPointerException.
     */
    public static boolean isModuleUserAddable(String name) {
        return !(name.equals("ELSE") ||
               name.equals("ENDIF") ||
               name.equals("XXXXX") ||
               name.equals("MXCTL"));
    }

    /**
     * Returns the first module in iteration order that is still selected and whose
     * dictionary-module name is neither ELSE nor ENDIF, or null if none qualifies.
     */
    public static JobModule chooseModule(Collection<JobInstruction> selectedInstructions) {
        if (selectedInstructions == null || selectedInstructions.isEmpty()) return null;

        for (JobInstruction instruction : selectedInstructions) {
            if (!instruction.isSelected() || !(instruction instanceof JobModule)) continue;

            JobModule module = (JobModule) instruction;
            if (module.getDtModule().getName().equals("ELSE")) continue;
            if (module.getDtModule().getName().equals("ENDIF")) continue;

            return module;
        }

        return null;
    }

    /**
     * Top-level job instructions come first, then each loop's modules in loop order.
     */
    public static Collection<JobInstruction> getSelectedInstructions(Job job) {
        List<JobInstruction> selectedInstructions = new ArrayList<JobInstruction>();
        for (JobInstruction instr : job.getInstructions()) {
            if (instr.isSelected())  selectedInstructions.add(instr);
        }
        for (JobLoop loop : job.getLoops()) {
            for (JobModule module : loop.getModules()) {
                if (module.isSelected())  selectedInstructions.add(module);
            }
        }
        return selectedInstructions;
    }
    
    //TODO: move to job flow
    public static List<JobModule> getSelectedModules(Job job) {
        // Same order as getSelectedInstructions, but top-level instructions that are not modules
        // are dropped.
        List<JobModule> selectedModules = new ArrayList<JobModule>();
        for (JobInstruction instr : job.getInstructions()) {
            if (instr instanceof JobModule && instr.isSelected())  selectedModules.add((JobModule) instr);
        }
        for (JobLoop loop : job.getLoops()) {
            for (JobModule module : loop.getModules()) {
                if (module.isSelected())  selectedModules.add(module);
            }
        }
        return selectedModules;
    }

    /**
     * True when any buffer of a module in a loop numbered other than zero holds exactly the two
     * characters ch1 then ch2.
     */
    public static boolean isBufferInJob(Job job, char ch1, char ch2) {
        for (int lp = 0; lp < job.getLoops().size(); lp++) {
            JobLoop loop = job.getLoops().get(lp);
            if (loop.getNumber() == 0) continue;

            for (int m = 0; m < loop.getModules().size(); m++) {
                JobModule module = loop.getModules().get(m);
                // The iterator returns null once every buffer of the module has been visited,
                // which ends the inner while loop.
                JobBufferIterator bi = new JobBufferIterator(module);
                JobBufferable buffer = bi.next();
                while (buffer != null) {
                    String name = buffer.getValue();
                    if (name != null && !name.equals("TO REMOVE") && name.length() == 2
                            && name.charAt(1) == ch2 && name.charAt(0) == ch1) {
                        return true;
                    }
                    buffer = bi.next();
                }
            }
        }
        return false;
    }

    /**
     * Clears temporary data on every module and on its main, pseudo and auxiliary buffers;
     * clearOpposite is passed only to the buffer resets.
     */
    public static void resetTempData(Job job, boolean clearOpposite) {
        for (JobLoop loop : job.getLoops()) {
            for (JobModule module : loop.getModules()) {
                module.getData().reset();
                module.getInput().getData().reset(clearOpposite);
                module.getOutput().getData().reset(clearOpposite);
                // Only compound IFTHN modules have a pseudo buffer; for every other module
                // getPseudoBuffer returns null and the step is skipped.
                if(getPseudoBuffer(module) != null) getPseudoBuffer(module).getData().reset(clearOpposite);
                for (JobBufferable auxBuffer : module.getAuxiliaryBuffers())
                    auxBuffer.getData().reset(clearOpposite);
            }
        }
    }

    /**
     * Pads the loop number to two digits: loop 7 gives "07", loop 12 stays "12", and numbers of
     * three or more digits are left unchanged.
     */
    public static String getBufferName(JobLoop loop) {
        final int BUFFER_LENGTH = 2;
        String name = String.valueOf(loop.getNumber());
        while (name.length() < BUFFER_LENGTH) name = "0" + name;
        return name;
    }

    /**
     * Null for any module that is not a compound IFTHN.
     */
    public static JobPseudoBuffer getPseudoBuffer(JobModule module) {
        if (JobUtilities.isCompoundIfthn(module))
            return ((JobIfthnModule) module).getPseudoBuffer();
        else return null;
    }

    /**
     * Output buffers never receive. An input receives if any connected buffer is real, or belongs
     * to a module with a real input; otherwise each source module's main input is checked
     * recursively. For example, an input fed only by a fictitious output whose owner also has a
     * fictitious input depends on what feeds that owner's input.
     */
    public static boolean bufferReceivesData(JobBufferable buffer) {
        if(buffer.getType() == BufferType.OUTPUT) return false;
        for (JobBufferable jobBufferable : buffer.getOppositeBuffers()) {
            if(!isFictitious(jobBufferable)) return true;
            if(!hasFictitiousInput(jobBufferable.getOwner()))
                return true;
        }
        for (JobBufferable jobBufferable : buffer.getOppositeBuffers()) {
            if(bufferReceivesData(jobBufferable.getOwner().getInput()))
                return true;
        }
        return false;
    }

    /**
     * isFictitious pairs argument 0 with the input side and 1 with the output side.
     */
    public static boolean hasFictitiousInput(JobModule module) {
        return !module.hasBuffers(0);
    }

    public static boolean hasFictitiousOutput(JobModule module) {
        return !module.hasBuffers(1);
    }

    public static boolean isMultichannel(JobModule module) {
        return module.isMultiChannel();
    }

    /**
     * Only main buffers can be fictitious; auxiliary and pseudo buffers never are.
     */
    public static boolean isFictitious(JobBufferable buffer) {
        if(!(buffer instanceof JobMainBuffer)) return false;
        if(buffer.getType() == BufferType.OUTPUT) return hasFictitiousOutput(buffer.getOwner());
        return hasFictitiousInput(buffer.getOwner());
    }

    /**
     * Returns the first module in list order whose main input and every auxiliary input have no
     * connections, or null if each module has at least one connected input.
     */
    public static JobModule getInputModule(List<JobModule> modules) {
        for (JobModule module : modules) {
            if(!module.getInput().getOppositeBuffers().isEmpty()) continue;
            boolean containOpposite = false;
            for (JobBufferable auxBuffer : module.getAuxiliaryBuffers()) {
                if(auxBuffer.getType() == BufferType.INPUT && !auxBuffer.getOppositeBuffers().isEmpty()) {
                    containOpposite = true;
                    break;
                }
            }
            if(!containOpposite) return module;
        }
        return null;
    }

    /**
     * Removes the link from both sides; no check is made that they were linked.
     */
    public static void disconnectBuffers(JobBufferable buffer1, JobBufferable buffer2) {
        buffer1.removeOppositeBuffer(buffer2);
        buffer2.removeOppositeBuffer(buffer1);
    }

    public static void connectBuffers(JobBufferable buffer1, JobBufferable buffer2) {
        // Checking both sides keeps a pair from being linked twice even if only one side already
        // lists the other.
        if(buffer1.getOppositeBuffers().contains(buffer2) || buffer2.getOppositeBuffers().contains(buffer1)) return; // already connected
        buffer1.addOppositeBuffer(buffer2);
        buffer2.addOppositeBuffer(buffer1);
    }


    /**
     * Climbs the IFTHN parents and returns the one at the requested level. It gives up once a
     * parent's level is below the target, so levels are expected not to rise while climbing
     * outward.
     */
    public static JobIfthnModule getIfthnOf(JobModule module, short level) {
        JobIfthnModule ifthn = module.getIfthnParent();
        while (ifthn != null) {
            if(ifthn.getLevel() < level) return null;
            if(ifthn.getLevel() == level) return ifthn;
            ifthn = ifthn.getIfthnParent();
        }

        return null;
    }

    /**
     * Reads only the first procs entry. Each 'B' starts a loop number, digits extend it and any
     * other character closes it: "B3,B12" yields loops 3 and 12. Characters outside a number are
     * ignored, and a 'B' with no digits yields nothing because parsing the empty string fails.
     */
    public static List<JobLoop> getLoopsFromProcs(Job job) {
        List<JobLoop> result = new ArrayList<JobLoop>();

        if (job.getProcs().isEmpty()) return result;
        String procs = job.getProcs().get(0).getValue();
        if (procs == null) return result;

        String loopNum = null;
        for (int i = 0; i < procs.length(); i++) {
            char ch = procs.charAt(i);
            if (ch == 'B') {
                loopNum = "";
            } else {
                if (loopNum != null) {
                    if (Character.isDigit(ch)) {
                        loopNum += ch;
                    } else {
                        JobLoop jobLoop = findLoop(loopNum, job);
                        if (jobLoop != null) result.add(jobLoop);
                        loopNum = null;
                    }
                }
            }
        }
        // Flushes a number still open at the end of the string; if none is open, parsing null
        // throws NumberFormatException, and findLoop turns that into null.
        JobLoop loop = findLoop(loopNum, job);
        if (loop != null) result.add(loop);

        return result;
    }

    /**
     * A buffer counts as calling a loop only when its post-processing loop exists, holds a value,
     * is not disabled and the owning module is outside any IFTHN.
     */
    public static boolean hasCallLoop(JobBufferable buffer) {
        if(buffer.getPostProcessingLoop() == null) return false;
        if(!buffer.getPostProcessingLoop().isContainValue()) return false;
        if(buffer.getPostProcessingLoop().getState() == JobValueState.DISABLED) return false;
        return buffer.getOwner().getIfthnParent() == null; // if is in ifthn, considering as not using buffer
    }

    /**
     * Collects loops called directly or transitively from the given loop's buffers, depth first.
     * The list doubles as the visited set, so a loop called again is not revisited and call cycles
     * end. Values that are not integers are ignored.
     */
    public static void fillLoopsCallingFrom(JobLoop loop, List<JobLoop> loops) {
        if(loops == null) return;
        Job job = loop.getJob();

        for (JobModule module : loop.getModules()) {
            JobBufferIterator bi = new JobBufferIterator(module);
            for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
                if(JobUtilities.hasCallLoop(buffer)) {
                    try {
                        int num = Integer.parseInt(buffer.getPostProcessingLoop().getValue());
                        JobLoop calledLoop = job.findLoop(num);
                        if(calledLoop != null && !loops.contains(calledLoop)) {
                            loops.add(calledLoop);
                            fillLoopsCallingFrom(calledLoop, loops);
                        }
                    } catch (NumberFormatException nfe) {}
                }
            }
        }
    }

    /**
     * Finds connections from other loops that need storing. Inputs that call loops are ignored. At
     * least two inputs must remain, some but not all of them fed from another loop by a
     * non-multichannel module. A breadth-first search then climbs the same-loop inputs to the
     * first multichannel module feeding through a called loop. Finally, each other-loop source not
     * reachable downstream of that module is paired with its input. Otherwise the result is null.
     */
    public static List<JobBufferable> getNeedStoreConnections(JobModule module) {
        if (module.getName().equals("ENDIF")) {
            return null;
        }
        int inputsCount = 0;
        List<JobBufferable> otherLoopInputs = null;
        JobBufferIterator bi = new JobBufferIterator(module);
        for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
            if(buffer.getType() == BufferType.OUTPUT) continue;
            if(hasCallLoop(buffer)) continue;
            inputsCount++;
            for (JobBufferable jobBufferable : buffer.getOppositeBuffers()) {
                    if (hasCallLoop(jobBufferable)) continue;
                    if (jobBufferable.getOwner().getParent() == module.getParent()) continue;
                    if(isMultichannel(jobBufferable.getOwner())) continue;
                    if(otherLoopInputs == null) otherLoopInputs = new ArrayList<JobBufferable>();
                    // Each qualifying input is recorded once, after its first matching source, by
                    // breaking out of the inner loop.
                    otherLoopInputs.add(buffer);
                    break;
            }
        }

        if(inputsCount < 2) return null;
        if (otherLoopInputs == null) return null;
        // If every input comes from another loop, there is no same-loop branch to search, so no
        // storing is needed.
        if(otherLoopInputs.size() == inputsCount) return null;

        JobModule multichannelModule = null;
        LinkedList<JobModule> inputModulesQueue = new LinkedList<JobModule>();
        inputModulesQueue.addLast(module);
        // The label lets the search leave both the buffer loop and the queue loop as soon as the
        // multichannel source is found.
        out:
        while (!inputModulesQueue.isEmpty()) {
            JobModule pollModule = inputModulesQueue.poll();

            bi = new JobBufferIterator(pollModule);
            for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
                if(buffer.getType() == BufferType.OUTPUT) continue;
                if(hasCallLoop(buffer)) continue;
                // The start module's other-loop inputs are excluded so the search follows only
                // sources inside the module's own loop.
                if(pollModule == module && otherLoopInputs.contains(buffer)) continue;

                for (JobBufferable oppositeBuffer : buffer.getOppositeBuffers()) {
                    final JobModule oppositeModule = oppositeBuffer.getOwner();

                    if (hasCallLoop(oppositeBuffer) && isMultichannel(oppositeModule)) {
                        multichannelModule = oppositeModule;
                        break out;
                    }
                    inputModulesQueue.addLast(oppositeModule);
                }
            }
        }
        if(multichannelModule == null) return null;

        List<JobBufferable> result = new ArrayList<JobBufferable>();
        bi = new JobBufferIterator(module);
        for (JobBufferable buffer : otherLoopInputs) {
            for (JobBufferable oppositeBuffer : buffer.getOppositeBuffers()) {
                final JobModule oppositeModule = oppositeBuffer.getOwner();

                if (hasCallLoop(oppositeBuffer)) continue;
                if (oppositeModule.getParent() == module.getParent()) continue;
                if (isMultichannel(oppositeModule)) continue;
                if (existPathFromTo(multichannelModule, oppositeModule)) continue;
                // Results come in pairs: the source buffer from the other loop at even positions,
                // followed by this module's input it feeds.
                result.add(oppositeBuffer);
                result.add(buffer);
            }
        }

        return result;
    }

    /**
     * Breadth-first search upstream from moduleTo through input buffers; true as soon as
     * moduleFrom is found as a source of any visited module. If the two are the same, true only
     * when the module is upstream of itself.
     */
    public static boolean existPathFromTo(JobModule moduleFrom, JobModule moduleTo) {
        LinkedList<JobModule> modulesQueue = new LinkedList<JobModule>();
        modulesQueue.addLast(moduleTo);
        while (!modulesQueue.isEmpty()) {
            JobModule pollModule = modulesQueue.poll();
            JobBufferIterator bi = new JobBufferIterator(pollModule);
            for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
                if (buffer.getType() != BufferType.INPUT) continue;
                for (JobBufferable oppositeBuffer : buffer.getOppositeBuffers()) {
                    if(oppositeBuffer.getOwner() == moduleFrom) return true;
                    modulesQueue.addLast(oppositeBuffer.getOwner());
                }
            }
        }

        return false;
    }

    /**
     * Case-sensitive membership test against GSLConstants.IFTHN_NAMES; null is never an IFTHN
     * name.
     */
    public static boolean isIFTHN (String name) {
        if(name == null) return false;
        for (int i = 0; i < GSLConstants.IFTHN_NAMES.length; i++) {
            if(GSLConstants.IFTHN_NAMES[i].equals(name)) return true;
        }
        return false;
    }

    /**
     * Accepts loop numbers 1 through 99 only; zero, larger numbers, null and non-numeric text all
     * give null.
     */
    private static JobLoop findLoop(String loopNumber, Job job) {
        try {
            int num = Integer.parseInt(loopNumber);
            if (num > 0 && num < 100) {
                return job.findLoop(num);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
    
}
