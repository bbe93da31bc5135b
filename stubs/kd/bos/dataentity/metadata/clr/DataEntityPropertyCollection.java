// Stand-in for the platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the properties of an
// entity type by name; iterating it gives the properties.
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;
import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, DynamicProperty> implements Iterable<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return new java.util.ArrayList<IDataEntityProperty>(values()).iterator();
    }
}
