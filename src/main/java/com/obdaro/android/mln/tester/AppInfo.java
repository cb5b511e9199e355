/*
 * Holds an app's id and name and builds a list of them from a JSON stream. parseList reads the
 * stream as a JSON array whose elements are objects, each wrapping the id and name under one
 * top-level key. The login and selection screens pass the resulting list between them as a
 * Serializable extra.
 */
package com.obdaro.android.mln.tester;

import com.obdaro.android.common.DataUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppInfo implements Serializable {

    public AppInfo() {
    }

    public AppInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns an empty list rather than null. Any exception, such as an element lacking the
     * wrapper object, stops parsing and keeps only the apps read before it.
     */
    public static List<AppInfo> parseList(InputStream stream){
        List<AppInfo> results = new ArrayList<AppInfo>();
        try{
            ObjectMapper mapper = DataUtils.getObjectMapper();
            List<?> list = mapper.readValue(stream, List.class);
            if (list != null && !list.isEmpty()) {

                String id = null;
                String name = null;

                for (Object item : list) {
                    // Array elements that are not JSON objects are skipped silently.
                    if (item instanceof Map){
                        // A missing wrapper gives null here, so the next line throws and ends the
                        // loop.
                        Map<?, ?> appMap = (Map)((Map<?, ?>) item).get(TOP_LEVEL_KEY);
                        id = (String)appMap.get(ID_KEY);
                        name = (String)appMap.get(NAME_KEY);
                        results.add(new AppInfo(id, name));
                    }
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return results;
    }

    private static final long serialVersionUID = 8953976263249593033L;
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String TOP_LEVEL_KEY = "MlnApp";

    private String id = null;
    private String name = null;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
