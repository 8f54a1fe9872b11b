package com.torsavio.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared list of stored items; callers lock _DataList around every use.
 */
public class DataManager {
    protected static final List<AbstractObject.IDataItem> _DataList = new ArrayList<>();

    public static boolean Add(AbstractObject.IDataItem item) {
        synchronized (_DataList) {
            return _DataList.add(item);
        }
    }
}
