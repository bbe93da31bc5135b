// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertServiceHelper: a push makes one unsaved target bill
// per source bill. The stand-in's rule copies the fields and the target's entries (same-named) by name (not id, billno, billstatus
// nor the fields the rule in metadata/botp-rules.json skips; its "set" gives fields fixed values) and links them:
// sourcebilltype, sourcebillid and, on each entry row, e_sourcebillid and e_sourcebillentryid. A push without a rule id
// uses the entities' default rule ("source>target"); a rule's "groupBy" header fields merge source bills whose values are equal;
// its "plugins" (conversion plug-ins) get beforeBuildRowCondition with the selected rows and afterConvert with the targets.
// A target keeps its links (per row, as the platform's rows carry them) until an operation saves it: then they go to botp_billtracker.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class ConvertServiceHelper {
    /** The links of pushed targets not yet saved: source entity, source bill id, source row id, the target row (null: the bill). */
    private static final Map<DynamicObject, List<Object[]>> LINKS = new IdentityHashMap<>();

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rule = Metadata.of("botp-rules").getJSONObject(args.getRuleId() != null ? args.getRuleId()
            : args.getSourceEntityNumber() + ">" + args.getTargetEntityNumber());
        List<Object> groupBy = rule == null || rule.getJSONArray("groupBy") == null ? new JSONArray() : rule.getJSONArray("groupBy");
        List<Object> skip = rule == null || rule.getJSONArray("skip") == null ? new JSONArray() : rule.getJSONArray("skip");
        skip.addAll(Arrays.asList("id", "billno", "billstatus"));
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        Set<String> mapped = new HashSet<>(); // the rule maps each source header field it copies, and those it sets
        ConvertRuleElement convertRule = new ConvertRuleElement(new GroupByPolicy(null, null), mapped);
        for (Object name : rule == null || rule.getJSONArray("plugins") == null ? new JSONArray() : rule.getJSONArray("plugins")) {
            plugins.add((AbstractConvertPlugIn) kd.bos.host.Host.newInstance(name.toString()));
            plugins.get(plugins.size() - 1).initialize(new BillEntityType(args.getSourceEntityNumber()),
                new BillEntityType(args.getTargetEntityNumber()), convertRule);
        }
        plugins.forEach(p -> p.beforeBuildRowCondition(new BeforeBuildRowConditionEventArgs(args.getSelectedRows())));
        Map<List<String>, DynamicObject> targets = new HashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = Store.get(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                result.setSuccess(false);
                result.setMessage("源单不存在：" + row.getPrimaryKeyValue());
                return result;
            }
            DynamicObject target = new DynamicObject(Store.type(args.getTargetEntityNumber()));
            List<Object[]> links = new ArrayList<>();
            for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
                if (skip.contains(field.getKey())) {
                    continue;
                }
                if (field.getValue() instanceof DynamicObjectCollection) {
                    if (!target.getDataEntityType().isEntry(field.getKey())) {
                        continue;
                    }
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(field.getKey());
                    for (DynamicObject sourceRow : (DynamicObjectCollection) field.getValue()) {
                        DynamicObject targetRow = rows.addNew();
                        sourceRow.getValues().forEach((k, v) -> {
                            if (!skip.contains(k)) {
                                targetRow.set(k, v);
                            }
                        });
                        targetRow.set("e_sourcebillid", source.getPkValue());
                        targetRow.set("e_sourcebillentryid", sourceRow.getPkValue());
                        links.add(new Object[] {args.getSourceEntityNumber(), source.getPkValue(), sourceRow.getPkValue(), targetRow});
                    }
                } else {
                    target.set(field.getKey(), field.getValue());
                    mapped.add(field.getKey());
                }
            }
            if (rule != null && rule.getJSONObject("set") != null) {
                rule.getJSONObject("set").forEach(target::set);
                mapped.addAll(rule.getJSONObject("set").keySet());
            }
            target.set("sourcebilltype", args.getSourceEntityNumber());
            target.set("sourcebillid", source.getPkValue());
            List<String> groupKey = new ArrayList<>();
            groupBy.forEach(f -> groupKey.add(String.valueOf(key(target.get((String) f)))));
            if (links.isEmpty()) {
                links.add(new Object[] {args.getSourceEntityNumber(), source.getPkValue(), null, null});
            }
            DynamicObject merged = groupBy.isEmpty() ? target : targets.computeIfAbsent(groupKey, k -> target);
            LINKS.computeIfAbsent(merged, k -> new ArrayList<>()).addAll(links);
            if (merged == target) {
                result.getTargetDataObjects().add(target);
            } else {
                target.getValues().forEach((k, v) -> {
                    if (v instanceof DynamicObjectCollection) {
                        DynamicObjectCollection rows = merged.getDynamicObjectCollection(k);
                        ((DynamicObjectCollection) v).forEach(r -> {
                            rows.add(r);
                            r.set("seq", rows.size()); // the merged rows are numbered on
                        });
                    }
                });
            }
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < result.getTargetDataObjects().size(); i++) {
            set.add(args.getTargetEntityNumber(), new ExtendedDataEntity(result.getTargetDataObjects().get(i), i, 0));
        }
        plugins.forEach(p -> p.afterConvert(new AfterConvertEventArgs(set)));
        return result;
    }

    private static Object key(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** An operation saved the bill: its links to the rows it still has (or to its source bill) are recorded. */
    public static void saveLinks(DynamicObject bill) {
        List<Object[]> links = LINKS.remove(bill);
        for (Object[] link : links == null ? new ArrayList<Object[]>() : links) {
            DynamicObject row = (DynamicObject) link[3];
            if (row != null && bill.getValues().values().stream().noneMatch(v -> v instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) v).stream().anyMatch(r -> r == row))) {
                continue; // a row removed before the save takes its link with it
            }
            Store.saveLink((String) link[0], link[1], link[2], bill.getDataEntityType().getName(), bill.getPkValue());
        }
    }
}
