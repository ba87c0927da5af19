package ru.dorroria.xtrd;

/**
 * Trace, contains samples, header and overall number of samples
 * Used by SeismicDataSet
 */
class SeismicDataTrace {
    int numberOfSamples;
    float[] samples;
    byte[] header;

    SeismicDataTrace(float[] _samples, byte[] _header) {
        numberOfSamples = _samples.length;
        samples = _samples;
        header = _header;
    }
}
