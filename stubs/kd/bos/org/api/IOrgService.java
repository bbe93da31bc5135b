// Stand-in for the platform's kd.bos.org.api.IOrgService: organisations and their business functions.
package kd.bos.org.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOrgService {
    DynamicObject getBizOrg(long orgId, String orgFunction);
}
