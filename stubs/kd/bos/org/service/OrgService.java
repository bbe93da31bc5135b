// Stand-in for the platform's kd.bos.org.service.OrgService: an organisation (bos_org) serves a business function when
// its "orgfunctions" text lists the function's code (e.g. "01,08").
package kd.bos.org.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.org.api.IOrgService;

public class OrgService implements IOrgService {
    @Override
    public DynamicObject getBizOrg(long orgId, String orgFunction) {
        DynamicObject org = Store.get("bos_org", orgId);
        return org != null && Arrays.asList(org.getString("orgfunctions").split(",")).contains(orgFunction) ? org : null;
    }
}
