/*
 * Lists the representation codes numbered 1 to 10, each with a short type tag and a byte size.
 * These numbers are the ones CstExtDictElement's constructor converts into constants.
 */
package ru.dorroria.xtrd;

enum RPCode {
    R_CHAR (1),
    R_INT32 (2),
    R_INT64 (3),
    R_FLOAT32 (4),
    R_FLOAT64 (5),
    R_CMPLX32 (6),
    R_CMPLX64 (7),
    R_CMPLX128 (8),
    R_STRING32 (9),
    R_STRING64 (10);
    
    /**
     * Numeric code fixed at declaration, for example 7 for R_CMPLX64.
     */
    final int code;
    
    RPCode(int code_) {this.code=code_;}
    
    public int getRepCode() {
        return this.code;
    }
    
    public String getRepCodeAsString() {
        switch (this) {
            case R_CHAR :
                return "chr";
            case R_INT32:
                return "i32";
            case R_INT64:
                return "i64";
            case R_FLOAT32:
                return "f32";
            case R_FLOAT64:
                return "f64";
            case R_CMPLX32:
                return "c32";
            case R_CMPLX64:
                return "c64";
            case R_CMPLX128:
                return "c128";
            case R_STRING32:
                return "s32";
            case R_STRING64:
                return "s64";
            default:
                return "";
        }
    }
    
    /**
     * Byte width of one value: the 32 suffix gives 4 and the 64 suffix gives 8, strings included.
     * R_CHAR gives 1 and R_CMPLX128 gives 16.
     */
    public int repCodeToSize() {
        switch (this) {
            case R_CHAR :
                return 1;
            case R_INT32:
            case R_FLOAT32:
            case R_CMPLX32:
            case R_STRING32:
                return 4;
            case R_INT64:
            case R_FLOAT64:
            case R_CMPLX64:
            case R_STRING64:
                return 8;
            case R_CMPLX128:
                return 16;
            default:
                return 1;
        }
    }
    
}
