/*
 * Maps names read from a translation file to Tango names. The file is loaded into a map on the
 * first lookup, and the map is held by one shared instance. findTangoName reads the map forward
 * and findGCTName searches it in reverse.
 */
package ru.dorroria.xjob.attributes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class TangoAttributes {
    private static TangoAttributes instance;

    public static TangoAttributes getInstance() {
        if(instance == null) {
            instance = new TangoAttributes();
        }
        return instance;
    }
    
    private Map<String, String> tangoNames = null;
    
    /**
     * Returns null for unknown names, and for every name when the file could not be read.
     */
    public String findTangoName(String geovationName) {
        if(tangoNames == null) {
            load();
        }
        return tangoNames.get(geovationName);
    }
    
    public String findGCTName(String tangoName) {
        if(tangoNames == null) {
            load();
        }
        String gctname = null;
        // A linear scan over the values. If several keys share one Tango name, the key returned
        // depends on HashMap iteration order.
        for (Map.Entry<String, String> entry : tangoNames.entrySet()) {
            String value = entry.getValue();
            if(value.equals(tangoName)) {
                gctname = entry.getKey();
                break;
            }
        }
        return gctname;
    }
    
    private void load() {
        // The map is created before the early return, so a missing property or a read failure
        // leaves it empty or partial, and the load is not retried.
        tangoNames = new HashMap<>();
        String altRoot = System.getProperty("cluster.alt_root", "");
        if(altRoot.length() == 0) return;
        
        String namesPath = String.format("%s%stangolite%sSystemFiles%sGeoTangoAttributeTranslations3.txt", 
                altRoot, File.separator, File.separator, File.separator);
        File namesFile = new File(namesPath);

        try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Files.newInputStream(namesFile.toPath())))){

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if(line.length() == 0 || line.startsWith("#")) continue;
                // Splits on runs of whitespace. For "A x y T" the entry is A→T, and a line with
                // three or fewer tokens is skipped.
                String[] tokens = line.split("\\s++");
                // Текущая позиция имени тэнго в строке 
                if(tokens.length <= 3) continue;
                String geovatio_name = tokens[0];
                String tango_name = tokens[3];
                tangoNames.put(geovatio_name, tango_name);
            }
        } catch (NumberFormatException | IOException e) {
        }
    }

}
