/*
 * Wraps a map of LenaPerson keyed by string; the getter hands out the live map, so edits through
 * it change this object, and the setter stores whatever map it gets, null included.
 */
package ml.lenali.kunko.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Model class holding a map of LenaPerson contacts
 */

public class LenaContactsMap {

    private Map<String, LenaPerson> mContactsMap = new HashMap<>();

    public LenaContactsMap() {
    }

    public Map<String, LenaPerson> getContactsMap() {
        return mContactsMap;
    }

    public void setContactsMap(Map<String, LenaPerson> contactMap) {
        this.mContactsMap = contactMap;
    }
}
