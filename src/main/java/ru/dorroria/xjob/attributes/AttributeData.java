/*
 * Holds one parsed row of an attribute names table: the name, an optional type, a description
 * joined from trailing tokens, and the columns lying between name and description as extras.
 */
package ru.dorroria.xjob.attributes;

import java.util.ArrayList;
import java.util.List;

public class AttributeData {
    private final String name;
    private String description = "";
    private final String type;
    private List<String> extras = null;
    
    public AttributeData(String[] tokens, int nameIndex, int descIndex, int typeIndex) {
        name = tokens[nameIndex];
        type = typeIndex >= 0 ? tokens[typeIndex] : "";
        
        // Every token from descIndex onward is joined with a trailing space so multi-word
        // descriptions survive; a negative descIndex leaves the description empty.
        for(int i = descIndex; descIndex >= 0 && i < tokens.length; i++) {
            description += tokens[i]  + " ";
        }

        // Extras stay null unless a column lies between name and description; name 0, type 2,
        // description 3 keeps only token 1.
        if(descIndex - nameIndex > 1) {
            extras = new ArrayList<>(descIndex - nameIndex - 2);
            for(int i = nameIndex + 1; i < descIndex; i++) {
                if(i == typeIndex) continue;
                extras.add(tokens[i]);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }
    
    public List<String> getExtras() {
        return extras;
    }
    
    public String getTangoName() {
        return TangoAttributes.getInstance().findTangoName(name);
    }
}
