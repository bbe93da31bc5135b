// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: base data an organisation may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Base data the organisation may use: created by it or assigned to it ("useorg"). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId));
    }
}
