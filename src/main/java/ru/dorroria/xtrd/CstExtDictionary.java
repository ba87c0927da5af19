/*
 * Keeps an ordered list of named dictionary entries, each holding a slot number, a representation
 * code and a dimension. Entries are appended through addDictionaryElement and read back by their
 * index, so an entry's position is its insertion order. Byte sizes and short type tags are taken
 * from the RPCode constants.
 */
package ru.dorroria.xtrd;

import java.util.Vector;

class CstExtDictionary {
    /**
     * Vector keeps insertion order, so index 0 is the first entry added.
     */
    Vector<CstExtDictElement> dictElements = new Vector< CstExtDictElement>() ;
    
    static class CstExtDictElement {
        String name;
        int nSlot;
        RPCode repCode;
        int dim;
        
        CstExtDictElement(String name_, int nSlot, int repCode, int dim_) {
            this.name = name_;
            this.nSlot = nSlot;
            // Maps the integer code 1 to 10 onto the RPCode with the same number, so 5 becomes
            // R_FLOAT64; any other value matches no case and repCode stays null.
            switch (repCode) {
                case 1:
                    this.repCode = RPCode.R_CHAR;
                    break;
                case 2:
                    this.repCode = RPCode.R_INT32;
                    break;
                case 3:
                    this.repCode = RPCode.R_INT64;
                    break;
                case 4:
                    this.repCode = RPCode.R_FLOAT32;
                    break;
                case 5:
                    this.repCode = RPCode.R_FLOAT64;
                    break;
                case 6:
                    this.repCode = RPCode.R_CMPLX32;
                    break;
                case 7:
                    this.repCode = RPCode.R_CMPLX64;
                    break;
                case 8:
                    this.repCode = RPCode.R_CMPLX128;
                    break;
                case 9:
                    this.repCode = RPCode.R_STRING32;
                    break;
                case 10:
                    this.repCode = RPCode.R_STRING64;
                    break;
            }
            this.dim = dim_;
        }
    }
    
    /**
     * Returns the new entry so the caller can use it without looking it up by index.
     */
    public CstExtDictElement addDictionaryElement(String name, int nSlot, int repCode, int dim) {
        CstExtDictElement dictElem = new CstExtDictElement(name, nSlot, repCode, dim);
        dictElements.add(dictElem);
        return dictElem;
    }
    
    /**
     * pos must lie from 0 to size minus one, or Vector.get throws ArrayIndexOutOfBoundsException.
     */
    public CstExtDictElement getDictionaryElement(int pos) {
        return dictElements.get(pos);
    }
    
    public int getDictionarySize() {
        return dictElements.size();
    }
    
    /**
     * For example, R_CMPLX128 gives 16.
     */
    public int repCodeToSize(RPCode code) {
        return code.repCodeToSize();
    }
    
    public String repcodeToString(RPCode code){
        return code.getRepCodeAsString();
    }
    
}
