/*
 * Loads an attribute names table for one level from a file under the cluster.alt_root directory
 * and indexes it three ways: sorted names for selection, per-name AttributeData, and names grouped
 * by word number. Lines starting with '#' build column headings; other lines are data rows whose
 * column positions are fixed by those headings, so heading lines must precede the rows they
 * describe.
 */
package ru.dorroria.xjob.attributes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import ru.telbeza.utils.Translator;

public class NamesEntity {
    /**
     * Translated heading that marks the type column; it is matched case-insensitively and left out
     * of columnHeadings.
     */
    static String NEW_TYPE_HEADING = Translator.translateJobEditor("NEW_TYPE");
    // интерфейс для быстрого нахождения имени выбранного тэга
    TreeSet<Object> names_and_aliases;
    // хранилище данных о существующих атрибутах
    Map<String, AttributeData> names_data = new HashMap<>();
    /**
     * Maps a word number to the names sharing it in file order; a repeated name is appended again.
     */
    Map<Integer, Vector<String>> word_names = new HashMap<>();
    Vector<String> columnHeadings = new Vector<>();

    NamesEntity(String gvrLevel) {
        createNamesEntity(gvrLevel);
    }


    private String getNamesFileName()
    {
        // The Russian table is chosen only when the JVM default language is "ru".
        String language = Locale.getDefault().getLanguage();
        String names_file = language.equals("ru") ? "names_ru" : "names";
        return names_file;
    }

    public void createNamesEntity(String gvrLevel) {
        List<StringBuilder> headings = new ArrayList<>();

        // A null or empty level loads nothing, leaving names_and_aliases null.
        if(gvrLevel == null || gvrLevel.equals("")) return;

        // Without the cluster.alt_root property nothing is read either.
        String altRoot = System.getProperty("cluster.alt_root", "");
        if(!altRoot.equals("")) {
            File namesFile;
            String namesPath = altRoot + File.separator + "lv" + gvrLevel + File.separator + "data" + File.separator + getNamesFileName();
            namesFile = new File(namesPath);
            BufferedReader bufferedReader;

            String line, name;
            Integer word_no;

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(namesFile)));
                
                int type_index = -1;
                while((line = bufferedReader.readLine()) != null){
                    if(line.startsWith("#")) {
                        // Headings may span several '#' lines: the i-th piece of each line is
                        // appended to the i-th heading, so "#Attr|Desc" then "#name|text" gives
                        // "Attr name" and "Desc text".
                        if(line.contains("|")) {
                            String[] tokens = line.substring(1).split("\\|");
                            for(int i = 0; i < tokens.length; i++) {
                                if(headings.size() <= i) {
                                    headings.add(new StringBuilder(tokens[i].trim()));
                                } else {
                                    headings.get(i).append(" ").append(tokens[i].trim());
                                }
                                
                                // Checked after every append, so a column matching at any
                                // intermediate stage is also taken as the type column.
                                if(headings.get(i).toString().equalsIgnoreCase(NEW_TYPE_HEADING)) {
                                    type_index = i;
                                }
                                
                            }        
                        }
                        continue;
                    }
                    // A line with leading whitespace yields an empty first token, which then
                    // becomes the name.
                    String[] tokens = line.split("\\s++");
                    
                    // Rows with fewer than two tokens or a non-integer second token are skipped.
                    if(tokens.length > 1) {
                    	name = tokens[0];
                        try {
                            word_no = Integer.valueOf(tokens[1]);
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        // Created lazily with an empty entry, so it stays null when the file has
                        // no data row.
                        if (names_and_aliases == null) {
                            names_and_aliases = new TreeSet<>();
                            names_and_aliases.add("");
                        }
                        
                        names_and_aliases.add(name);                        

                        // The last heading column marks where the description starts: headings
                        // Name|Word|Type|Description with row "ATTR 5 int Some text" give type
                        // "int", description "Some text " and extras ["5"]. A repeated name
                        // replaces earlier data.
                        names_data.put(name, new AttributeData(tokens, 0, headings.size() - 1, type_index));

                        Vector<String> names = word_names.computeIfAbsent(word_no, k -> new Vector<>());
                        names.add(name);   
                    }

                   
                }

            } catch (FileNotFoundException e) {
                // Failures are only printed; rows read before a failure are kept and headings are
                // still copied below.
                System.out.println("The file  " + namesPath + " does not exist.");
            } catch (IOException e) {
                System.out.println("the file " + namesPath + " can not be read.");
            }
            
            for(StringBuilder h : headings) {
                String heading = h.toString();
                if(!heading.equalsIgnoreCase(NEW_TYPE_HEADING)) {
                    columnHeadings.add(heading);
                }
            }
        }
        
    }

    public Vector<String> getColumnHeadings() {
        return columnHeadings;
    }
    
    public Collection<Object> getNamesAndAliases() {
        return names_and_aliases;
    }

    public AttributeData findData(String ident) {
        return names_data.get(ident);
    }

    public String findDescription(String ident) {
        // An unknown ident makes findData return null, so this throws NullPointerException.
        return findData(ident).getDescription();
    }

    public Vector<String> findNames(Integer word) {
        // Returns null for a word number that no row used.
        return word_names.get(word);
    }
}
