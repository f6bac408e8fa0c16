// Stand-in for the host platform: an entry, whose row type carries the entry's name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp {
    public final IDataEntityProperty _collectionItemPropertyType;

    public EntryProp(String entry) {
        _collectionItemPropertyType = new IDataEntityProperty(entry);
    }
}
