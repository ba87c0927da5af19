/*
 * Checks whether a text is accepted as a parsed attribute name for a dictionary. It keeps one
 * lazily created NamesEntity per dictionary level in a static map.
 */
package ru.dorroria.xjob.attributes;

import java.util.HashMap;
import java.util.Map;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtParAttribute;

public class NamesFactory {
    /**
     * Keyed by level string. Entries are created on first request and never removed.
     */
    static Map<String, NamesEntity> names_entities = new HashMap<>();

    public static NamesEntity getNamesEntity(String gvrLevel) {
        if (names_entities.get(gvrLevel) == null) {
            names_entities.put(gvrLevel, new NamesEntity(gvrLevel));
        }
        return names_entities.get(gvrLevel);
    }

    public static boolean checkParsedAttribute(DtDictionary dictionary, DtParAttribute dtobj, String text)
    {
        return checkAttribute(dictionary, dtobj, text);
    }
    
    /**
     * The level's entity is fetched before the EDITABLE prefix check, so the cache gains an entry
     * even when the prefix decides. Every path, including a name missing from the entity, ends in
     * true.
     */
    public static boolean checkAttribute(DtDictionary dictionary, DtParAttribute dtobj, String text) {

        String level = dictionary.getLevel();
        NamesEntity names_entity = getNamesEntity(level);
        if (dtobj.getType() == DtParAttribute.AttributeType.EDITABLE) {
            if (text.startsWith("USER") || text.startsWith("REG")) {
                return true;
            }
        }

        if(names_entity != null) {
            if (names_entity.getNamesAndAliases() != null && names_entity.getNamesAndAliases().contains(text)) {
                    return true;
            }
        }
        return true;
    }
}
