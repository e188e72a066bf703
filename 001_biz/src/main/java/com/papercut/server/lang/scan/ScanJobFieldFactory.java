package com.papercut.server.lang.scan;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ScanJobFieldFactory {

    private ScanJobFieldFactory() {
    }

    /**
     * @return a new, modifiable set with one field per map entry (id to value)
     */
    public static Set<ScanJobField> getFromMap(Map<String, String> fields) {
        Set<ScanJobField> result = new HashSet<>();
        fields.forEach((id, value) -> result.add(new ScanJobField(id, value)));
        return result;
    }
}
