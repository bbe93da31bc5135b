// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    String getAlias();

    kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent();
}
