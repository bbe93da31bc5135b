/*
 * After conversion, fills the payee name on every target bill whose payeename is empty. The name
 * is looked up on the entity type named in the bill's payeeformid. Work is done in three passes:
 * collect payee ids grouped by type, load id and name once per type, then write the localized name
 * back onto each bill.
 */
package kd.fi.ar.formplugin.botp.cv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArFin2PayConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().getName());
        // 记录往来单位类型及对应的id
        Map<String, List<Long>> asstactIdMap = new HashMap<>(1);
        for (ExtendedDataEntity entity: entitys) {
            DynamicObject bill = entity.getDataEntity();
            if (ObjectUtils.isEmpty(bill.get("payeename"))) {
                String asstactType = bill.getString("payeeformid");
                long asstactId = bill.getLong("payee");
                List<Long> asstactIds = asstactIdMap.get(asstactType);
                if (asstactIds == null) {
                    List<Long> tempList = new ArrayList<>(1);
                    tempList.add(asstactId);
                    asstactIdMap.put(asstactType, tempList);
                } else {
                    asstactIds.add(asstactId);
                    asstactIdMap.put(asstactType, asstactIds);
                }
            }
        }
        // 查询对应的往来单位名称
        Map<Object, DynamicObject> asstactMap = new HashMap<>(1);
        for (Map.Entry<String, List<Long>> entry: asstactIdMap.entrySet()) {
            String asstactType = entry.getKey();
            List<Long> asstactIds = entry.getValue();
            // Loads id and name for all collected ids of one type in a single id-in query; the
            // result map is keyed by primary key.
            Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper
                    .loadFromCache(asstactType, "id,name", new QFilter[] {new QFilter("id", "in", asstactIds)});
            // Results from all types are merged into one map keyed by id alone.
            asstactMap.putAll(asstacts);
        }
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            if (ObjectUtils.isEmpty(bill.get("payeename"))) {
                long asstactId = bill.getLong("payee");
                // asstactId boxes to a Long, so the lookup matches only when the loaded map's keys
                // are Long values.
                DynamicObject asstact = asstactMap.get(asstactId);
                bill.set("payeename", asstact.getLocaleString("name"));
            }
        }
    }
}
