/*
 * Base-data control plugin for ar_accrualaging that keeps default aging records from clashing when
 * records are assigned to organizations. If any assigned record is a default, it finds the other
 * default records visible to each target organization, clears their isdefault flag and saves them.
 * The group-type letters of the assigned defaults decide which other defaults are cleared.
 */
package kd.fi.ar.formplugin.baddebtnew;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AssignCheckHelper  implements IBaseDataCtrlPlugin {

    @Override
    public QFilter getExtendOrgQFilter(){
        return null;
    }
    @Override
    public Boolean chectDuplicate(String value, Long id, List<Long> ids) {
        return null;
    }

    /**
     * grouptype is read as a string that may contain "0", "1" or both. If the assigned defaults
     * cover both letters, no group filter is added and every other visible default is cleared. If
     * they cover only one letter, only defaults whose grouptype matches it are cleared. Example:
     * one assigned default with grouptype "0" clears the other defaults matching "0" in the target
     * organizations. Records in dataIDs are excluded, so they keep their flag. The returned map
     * gets no entries here.
     */
    public Map<Long, Map<Long, String>> assignCheckWithDetail(final List<Long> dataIDs, final List<Long> orgIDs) {
        Map<Long, Map<Long, String>> errDataMap = new HashMap<>(8);
        Map<Object, DynamicObject> accrualAgingMap = BusinessDataServiceHelper.loadFromCache(dataIDs.toArray(), "ar_accrualaging");
        Collection<DynamicObject> agings = accrualAgingMap.values();
        if (!agings.isEmpty()) {
            boolean isExistDefault = false;
            boolean isGroupType0 = false;
            boolean isGroupType1 = false;
            for (DynamicObject accrualAging : agings) {
                if (accrualAging.getBoolean("isdefault")) {
                    isExistDefault = true;
                    String groupType = accrualAging.getString("grouptype");
                    isGroupType0 |= groupType.contains("0");
                    isGroupType1 |= groupType.contains("1");
                }
            }
            if (isExistDefault) {
                List<DynamicObject> updateAgings = new ArrayList<>(8);
                QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
                filter.and("id", "not in", dataIDs);
                if(!isGroupType0 || !isGroupType1){
                    if (isGroupType0){
                        filter.and("grouptype", "ftlike", "0");
                    }
                    if (isGroupType1){
                        filter.and("grouptype", "ftlike", "1");
                    }
                }
                List<Long> agingId = new ArrayList<>(8);
                for (Long orgId : orgIDs){
                    // Each organization is queried separately, because which base data is visible
                    // depends on the organization.
                    DynamicObjectCollection accrualAgings = BaseDataServiceHelper.queryBaseData("ar_accrualaging", orgId, filter, "id");
                    for (DynamicObject aging : accrualAgings) {
                        agingId.add(aging.getLong("id"));
                    }
                }
                // Only the isdefault property is loaded, since that is the only field changed
                // before saving.
                DynamicObject[] accrualAgings = BusinessDataServiceHelper.load("ar_accrualaging", "isdefault", new QFilter[]{new QFilter("id","in",agingId)});
                for (DynamicObject aging : accrualAgings) {
                    aging.set("isdefault", Boolean.FALSE);
                    updateAgings.add(aging);
                }
                SaveServiceHelper.save(updateAgings.toArray(new DynamicObject[0]));

            }
        }

        return errDataMap;

    }


}
