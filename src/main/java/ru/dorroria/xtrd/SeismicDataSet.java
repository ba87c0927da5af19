/*
 * Holds one seismic data set: its id, sampling parameters, the traces added to it, and a header
 * dictionary built from a text description at construction. Header display uses three methods:
 * getHeaderVector supplies the column titles and getHeaderColSize one size pair per column.
 * getHeaderDataVector walks every dictionary entry and decodes that field from the chosen trace's
 * raw header bytes. Decoding dispatches on each entry's representation code to fixed-width readers
 * that address the buffer in 4-byte slots. selectedTrace is -1 when nothing is selected, and
 * callers set and read it through the accessors.
 */
package ru.dorroria.xtrd;

import java.util.Arrays;
import java.util.Vector;

import ru.telbeza.utils.Translator;

public class SeismicDataSet {
    private final int id;

    /**
     * Incremented by addTrace, but setNumberOfTraces can overwrite it independently of the traces
     * vector.
     */
    private int numberOfTraces = 0;
    private int samplesInterval;
    /**
     * -1 means no trace is selected; any other value is used as an index into traces by callers.
     */
    private int selectedTrace = -1;
    private int traceLength;

    /**
     * Filled by createDictionary from the constructor; its entries drive the rows of the header
     * table.
     */
    CstExtDictionary dict = new CstExtDictionary();
    private final Vector<SeismicDataTrace> traces = new Vector<>();


    public SeismicDataSet(int _id, int _samplesInterval, int _traceLength, String hdrDescr)
    {
        this.id = _id;
        this.samplesInterval = _samplesInterval;
        this.traceLength = _traceLength;
        // Runs at construction so the dictionary exists before any header is parsed; a malformed
        // hdrDescr makes the constructor throw.
        createDictionary(hdrDescr);
    }

    /**
     * Always accepts the trace and reports true; the counter and the vector grow together here.
     */
    public boolean addTrace(SeismicDataTrace trace)
    {
        numberOfTraces++;
        traces.add(trace);
        return true;
    }

    public boolean createDictionary(String infoStr) {
        // Each line describes one header field as whitespace-separated tokens, for example "NAME 4
        // 1 1" gives slot 4, representation code 1 and dimension 1.
        String[] textInfo = infoStr.split("\n");
        for (String strInfo : textInfo) {
            // The possessive \\s++ splits on runs of whitespace; tokens are read by position, so a
            // line with fewer than four tokens throws ArrayIndexOutOfBoundsException and a
            // non-numeric token throws NumberFormatException, aborting the whole build.
            String[] arrInfo = strInfo.split("\\s++");
            // Name, nSlot, repCode, dim
            String name = arrInfo[0];
            int nSlot = Integer.parseInt(arrInfo[1]);
            int repCode = Integer.parseInt(arrInfo[2]);
            int dim = Integer.parseInt(arrInfo[3]);
            dict.addDictionaryElement(name, nSlot, repCode, dim);
        }
        return true;
    }

    public int getId() {
        return id;
    }

    public int getNumberOfTraces() {
        return numberOfTraces;
    }

    public int getSamplesInterval() {
        return samplesInterval;
    }

    public int getSelectedTrace() {
        return selectedTrace;
    }

    public int getTraceLength() {
        return traceLength;
    }

    /**
     * Returns the live vector, so adding through it bypasses the numberOfTraces counter.
     */
    public Vector<SeismicDataTrace> getTraces() {
        return traces;
    }

    public void setNumberOfTraces(int numberOfTraces) {
        this.numberOfTraces = numberOfTraces;
    }

    public void setSamplesInterval(int samplesInterval) {
        this.samplesInterval = samplesInterval;
    }

    public void setSelectedTrace(int traceNum) {
        this.selectedTrace = traceNum;
    }

    public void setTraceLength(int traceLength) {
        this.traceLength = traceLength;
    }

    // HEADER TABLE

    public Vector<Object> getHeaderColSize() {
        // One int pair per header column, in the same order as getHeaderVector and the rows of
        // parseTraceHeader: name, repcode, slot, dimension, value.
        Vector<Object> cols = new Vector<>();
        cols.add(new int[]{100,500});
        cols.add(new int[]{45,145});
        cols.add(new int[]{45,145});
        cols.add(new int[]{45,145});
        cols.add(new int[]{100,500});
        return cols;
    }

    public Vector<String> getHeaderVector() {
        Vector<String> cols = new Vector<>();
        cols.add(Translator.translateJobEditor("NAME_UPPER_CASE"));
        cols.add("Repcode");
        cols.add(Translator.translateJobEditor("SLOT"));
        cols.add(Translator.translateJobEditor("DIMENSION"));
        cols.add(Translator.translateJobEditor("VALUE"));
        return cols;
    }

    public Vector<Vector<Object>> getHeaderDataVector(int traceId) {
        // Headers are always decoded little-endian (bytesOrder 1); traceId indexes traces
        // directly, so an out-of-range id throws.
        return parseTraceHeader(1, traces.get(traceId).header);
    }

    private Vector<Vector<Object>> parseTraceHeader(int bytesOrder, byte[] hdBuffer)
    {
        Vector<Vector<Object>> dataVector = new Vector<>();
        // One row per dictionary entry, in dictionary order, whatever the trace contains.
        for (int fld = 0; fld < dict.getDictionarySize(); fld++) {
            Vector<Object> row = new Vector<>();
            CstExtDictionary.CstExtDictElement dictElem = dict.getDictionaryElement(fld);

            String name = dictElem.name;
            int nSlot = dictElem.nSlot;
            RPCode repCode = dictElem.repCode;
            int dim = dictElem.dim;
            Object value;

            // Below the threshold only the single element at nSlot is decoded, even when dim is
            // above 1.
            if (dim < 10) { // why 10?
                value = parseObject(nSlot, repCode, bytesOrder, hdBuffer);
            } else { // if string array or big array
                // Element i starts at slot nSlot + i * repCodeToSize(repCode); e.g. dim 12 with
                // nSlot 20 reads at 20, 20+size, 20+2*size and so on, and the results are joined
                // into one bracketed string.
                Object[] new_value = new Object[dim];
                for (int i = 0; i < dim; i++){
                    new_value[i] = parseObject(nSlot + i*dict.repCodeToSize(repCode), repCode, bytesOrder, hdBuffer);
                }
                value = Arrays.toString(new_value);
            }

            row.add(name);
            row.add(repCode);
            row.add(nSlot);
            row.add(dim);
            // The value column always holds a String, whatever type was decoded.
            row.add(value.toString());

            dataVector.add(row);
        }
        return dataVector;
    }

    private Object parseObject(int slot, RPCode repcode, int bytesOrder, byte[] hdBuffer){
        // Any representation code not handled below leaves this placeholder.
        Object value = "-";

        switch (repcode){
            case R_INT32:
                value = parseI32(slot, bytesOrder, hdBuffer);
                break;
            case R_INT64:
                value = parseI64(slot, bytesOrder, hdBuffer);
                break;
            case R_FLOAT32:
                value = parseF32(slot, bytesOrder, hdBuffer);
                break;
            case R_FLOAT64:
                value = parseF64(slot, bytesOrder, hdBuffer);
                break;
            case R_STRING32:
                value = parseS32(slot, bytesOrder, hdBuffer);
                break;
            case R_STRING64:
                value = parseS64(slot, bytesOrder, hdBuffer);
                break;
        }

        return value;
    }

    private Float parseF32(int slot, int bytesOrder, byte[] hdBuffer) {
        // Slots are 4-byte units, so slot 3 starts at byte 12; a field that would run past the
        // buffer yields 0 instead of throwing.
        int offset = slot * 4;
        if (offset + 3 >= hdBuffer.length) {
            return 0f;
        }

        int value;

        if (bytesOrder == 1) { // Little Endian
            // Masking with 0xFF stops sign extension of each byte; bytes 00 00 80 3F in
            // little-endian order give bits 0x3F800000, which is 1.0f.
            value = (hdBuffer[offset] & 0xFF) |
                    ((hdBuffer[offset + 1] & 0xFF) << 8) |
                    ((hdBuffer[offset + 2] & 0xFF) << 16) |
                    ((hdBuffer[offset + 3] & 0xFF) << 24);
        } else { // Big Endian
            value = ((hdBuffer[offset] & 0xFF) << 24) |
                    ((hdBuffer[offset + 1] & 0xFF) << 16) |
                    ((hdBuffer[offset + 2] & 0xFF) << 8) |
                    (hdBuffer[offset + 3] & 0xFF);
        }

        return Float.intBitsToFloat(value);
    }

    private Double parseF64(int slot, int bytesOrder, byte[] hdBuffer) {
        // Also addressed in 4-byte slots, so a 64-bit value spans two slots and needs 8 bytes from
        // offset or returns 0.0.
        int offset = slot * 4;
        if (offset + 7 >= hdBuffer.length) {
            return 0.0;
        }

        long value;

        if (bytesOrder == 1) { // Little Endian
            // Byte 3 and above are cast to long before shifting: an int shifted left by 24 turns
            // negative for bytes of 0x80 and up and would sign-extend into the upper half, and
            // shifts of 32 or more would wrap.
            value = (hdBuffer[offset] & 0xFF) |
                    ((hdBuffer[offset + 1] & 0xFF) << 8) |
                    ((hdBuffer[offset + 2] & 0xFF) << 16) |
                    ((long) (hdBuffer[offset + 3] & 0xFF) << 24) |
                    ((long) (hdBuffer[offset + 4] & 0xFF) << 32) |
                    ((long) (hdBuffer[offset + 5] & 0xFF) << 40) |
                    ((long) (hdBuffer[offset + 6] & 0xFF) << 48) |
                    ((long) (hdBuffer[offset + 7] & 0xFF) << 56);
        } else { // Big Endian
            value = ((long) (hdBuffer[offset] & 0xFF) << 56) |
                    ((long) (hdBuffer[offset + 1] & 0xFF) << 48) |
                    ((long) (hdBuffer[offset + 2] & 0xFF) << 40) |
                    ((long) (hdBuffer[offset + 3] & 0xFF) << 32) |
                    ((long) (hdBuffer[offset + 4] & 0xFF) << 24) |
                    ((hdBuffer[offset + 5] & 0xFF) << 16) |
                    ((hdBuffer[offset + 6] & 0xFF) << 8) |
                    (hdBuffer[offset + 7] & 0xFF);
        }

        // Reinterprets the assembled bits as an IEEE 754 double rather than converting the integer
        // value.
        return Double.longBitsToDouble(value);
    }

    private Integer parseI32(int slot, int bytesOrder, byte[] hdBuffer) {
        int offset = slot * 4;
        if (offset + 3 >= hdBuffer.length) {
            return 0; // Возвращаем 0, если выходим за границы массива
        }

        int value;

        if (bytesOrder == 1) { // Little Endian
            value = (hdBuffer[offset] & 0xFF) |
                    ((hdBuffer[offset + 1] & 0xFF) << 8) |
                    ((hdBuffer[offset + 2] & 0xFF) << 16) |
                    ((hdBuffer[offset + 3] & 0xFF) << 24);
        } else { // Big Endian
            // Big-endian puts the first byte in the top bits: bytes 00 00 01 02 give 258.
            value = ((hdBuffer[offset] & 0xFF) << 24) |
                    ((hdBuffer[offset + 1] & 0xFF) << 16) |
                    ((hdBuffer[offset + 2] & 0xFF) << 8) |
                    (hdBuffer[offset + 3] & 0xFF);
        }

        return value;
    }

    private Long parseI64(int slot, int bytesOrder, byte[] hdBuffer) {
        // Same layout and bounds rule as parseF64, but the bits are returned as a signed long.
        int offset = slot * 4;
        if (offset + 7 >= hdBuffer.length) {
            return 0L;
        }

        long value;

        if (bytesOrder == 1) { // Little Endian
            value = (hdBuffer[offset] & 0xFF) |
                    ((hdBuffer[offset + 1] & 0xFF) << 8) |
                    ((hdBuffer[offset + 2] & 0xFF) << 16) |
                    ((long) (hdBuffer[offset + 3] & 0xFF) << 24) |
                    ((long) (hdBuffer[offset + 4] & 0xFF) << 32) |
                    ((long) (hdBuffer[offset + 5] & 0xFF) << 40) |
                    ((long) (hdBuffer[offset + 6] & 0xFF) << 48) |
                    ((long) (hdBuffer[offset + 7] & 0xFF) << 56);
        } else { // Big Endian
            value = ((long) (hdBuffer[offset] & 0xFF) << 56) |
                    ((long) (hdBuffer[offset + 1] & 0xFF) << 48) |
                    ((long) (hdBuffer[offset + 2] & 0xFF) << 40) |
                    ((long) (hdBuffer[offset + 3] & 0xFF) << 32) |
                    ((long) (hdBuffer[offset + 4] & 0xFF) << 24) |
                    ((hdBuffer[offset + 5] & 0xFF) << 16) |
                    ((hdBuffer[offset + 6] & 0xFF) << 8) |
                    (hdBuffer[offset + 7] & 0xFF);
        }

        return value;
    }

    private String parseS32(int slot, int bytesOrder, byte[] hdBuffer) {
        int offset = slot * 4;
        // Needs strictly more than 8 bytes from offset, otherwise returns "-"; bytesOrder plays no
        // part in string decoding.
        if (offset + 8 >= hdBuffer.length) {
            return "-";
        }

        int length = 8;

        // Trailing zero bytes are trimmed from the fixed 8-byte field, so "AB" followed by six
        // zeros becomes "AB".
        while (length > 0 && hdBuffer[offset + length - 1] == 0) {
            length--;
        }

        // Bytes are decoded with the platform default charset.
        return new String(hdBuffer, offset, length);
    }

    private String parseS64(int slot, int bytesOrder, byte[] hdBuffer) {
        int offset = slot * 4;
        // Same rule as parseS32 for a 16-byte field.
        if (offset + 16 >= hdBuffer.length) {
            return "-";
        }

        int length = 16;

        // Only trailing zeros are dropped; zero bytes inside the field are kept.
        while (length > 0 && hdBuffer[offset + length - 1] == 0) {
            length--;
        }

        return new String(hdBuffer, offset, length);
    }
}
