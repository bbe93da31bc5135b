// Stand-in for the platform's kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin: the plug-in the platform's
// base-data assignment calls before it assigns objects to organisations.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {
    QFilter getExtendOrgQFilter();

    Boolean chectDuplicate(String value, Long id, List<Long> ids);

    Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIDs, List<Long> orgIDs);
}
