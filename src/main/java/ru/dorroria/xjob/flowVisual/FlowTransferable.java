/*
 * Carries a drag-and-drop payload under exactly one data flavor, normally one of the fixed
 * FLAVORS, and hands itself back as the transfer data, so the receiving side gets this object with
 * its payload and cursor information. A receiver that does not know which flavor was used calls
 * tryToGetData, which probes every known flavor in turn. Cursor data is kept as a general default
 * plus optional per-action-type entries that fall back to the default.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Информация перетаскивания (драг-энд-дроп).
 */
public class FlowTransferable implements Transferable {

    public final static DataFlavor JOB_MODULE_WITH_BUFFERS
            = new DataFlavor("application/x-xjob2-jobmodule_with_buffers", "jobmodule_with_buffers");
    public final static DataFlavor JOB_MODULE_WITHOUT_BUFFERS
            = new DataFlavor("application/x-xjob2-jobmodule_without_buffers", "jobmodule_without_buffers");
    public final static DataFlavor DT_MODULE_WITH_BUFFERS
            = new DataFlavor("application/x-xjob2-dtmodule_with_buffers", "dtmodule_with_buffers");
    public final static DataFlavor DT_MODULE_WITHOUT_BUFFERS
            = new DataFlavor("application/x-xjob2-dtmodule_without_buffers", "dtmodule_without_buffers");
    public final static DataFlavor DT_MODULE_UNKNOWN
            = new DataFlavor("application/x-xjob2-dtmodule_unknown", "dtmodule_unknown");
    public final static DataFlavor JOB_LIBRARY
            = new DataFlavor("application/x-xjob2-joblibrary", "joblibrary");
    public final static DataFlavor JOB_GEOMOD
            = new DataFlavor("application/x-xjob2-jobgeomod", "jobgeomod");
    public final static DataFlavor JOB_GEOLIB
            = new DataFlavor("application/x-xjob2-jobgeolib", "jobgeolib");
    public final static DataFlavor JOB_PATCHLIST
            = new DataFlavor("application/x-xjob2-jobpatchlist", "jobpatchlist");
    public final static DataFlavor DT_LIBRARY
            = new DataFlavor("application/x-xjob2-dtlibrary", "dtlibrary");
    public final static DataFlavor JOB_READ
            = new DataFlavor("application/x-xjob2-jobread", "jobread");
    public final static DataFlavor NEW_READ
            = new DataFlavor("application/x-xjob2-newread", "newread");
    public final static DataFlavor JOB_PATCH
            = new DataFlavor("application/x-xjob2-jobpatch", "jobpatch");
    public final static DataFlavor DT_PATCH
            = new DataFlavor("application/x-xjob2-dtpatch", "dtpatch");
    
    /**
     * Order matters to tryToGetData: flavors are tried in this order and the first one that yields
     * a FlowTransferable wins.
     */
    public final static DataFlavor[] FLAVORS = {
        JOB_MODULE_WITH_BUFFERS,
        JOB_MODULE_WITHOUT_BUFFERS,
        DT_MODULE_WITH_BUFFERS,
        DT_MODULE_WITHOUT_BUFFERS,
        DT_MODULE_UNKNOWN,
        JOB_LIBRARY,
        JOB_GEOMOD,
        JOB_GEOLIB,
        JOB_PATCHLIST,
        DT_LIBRARY,
        JOB_READ,
        NEW_READ,
        JOB_PATCH,
        DT_PATCH
    };
    
    // единственный формат данных
    private final DataFlavor[] flavors;
    /**
     * Payload returned by getData; stays null when the two-argument constructor is used, until
     * setData or setDataAndCursor fills it.
     */
    Object data = null;
    // данные курсора
    ModuleCursorData cursorData;
    // данные курсора по типам действий
    Map<Integer, ModuleCursorData> cursorsMap = null;
    
    // конструирует
    public FlowTransferable(DataFlavor flavor, ModuleCursorData cursor) {
        // Each instance supports just one flavor; setFlavor swaps it, after which the old flavor
        // is no longer supported.
        flavors = new DataFlavor[1];
        flavors[0] = flavor;
        cursorData = cursor;
    }

    public FlowTransferable(Object data, DataFlavor flavor, ModuleCursorData cursor) {
        this.data = data;
        flavors = new DataFlavor[1];
        flavors[0] = flavor;
        cursorData = cursor;
    }

    public static FlowTransferable tryToGetData(Transferable tr) {
        // Any exception from an unsupported flavor or other failure is swallowed and the next
        // flavor tried; null is returned when no flavor yields a FlowTransferable, including when
        // data of another class comes back.
        for(DataFlavor fv: FlowTransferable.FLAVORS) {
            try {
                Object data = tr.getTransferData(fv);
                if(!(data instanceof FlowTransferable))
                    continue;
                return (FlowTransferable)data;
            } catch (Throwable ex) {}
        }
        return null;
    }
    
    public ModuleCursorData getCursorData() {
        return cursorData;
    }
    public Object getData() {
        return data;
    }

    public void setDataAndCursor(Object data, ModuleCursorData cursor) {
        this.data = data;
        this.cursorData = cursor;
    }
    
    public void setData(Object data) {
        this.data = data;
    }
    
    public void setFlavor(DataFlavor flavor) {
        flavors[0] = flavor;
    }

    // данные курсора для заданного типа действия или общие
    public ModuleCursorData getCursorData(int actionType) {
        // An action type with no entry, or no map at all, falls back to the general cursor data;
        // getCursorData(2) returns cursorData until putCursor(2, ...) has been called.
        if(cursorsMap == null || cursorsMap.get(actionType) == null)
            return cursorData;
        return cursorsMap.get(actionType);
    }
    public void putCursor(int actionType, ModuleCursorData cursor) {
        // The map is created on first use; Hashtable rejects null values, so cursor must not be
        // null here.
        if(cursorsMap == null)
            cursorsMap = new Hashtable<Integer, ModuleCursorData>();
        cursorsMap.put(actionType, cursor);
    }
    
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException {
        if(!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
        // The transferable itself is the transfer data, so callers cast the result to
        // FlowTransferable and read the payload and cursor data from it.
        return this;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Support is tested only against the single stored flavor, using DataFlavor.equals.
        return flavors[0].equals(flavor);
    }
    
}
