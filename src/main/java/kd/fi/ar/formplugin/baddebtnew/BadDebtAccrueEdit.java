/*
 * Runs a bad-debt accrual dialog across several organizations. When the dialog opens in edit
 * status, it fills its defaults from the opener's custom parameters. It also adds a
 * grouped-recognition row for each enabled accrual plan of each selected organization, and caches
 * every organization's plan ids in the page cache. The organization and plan pickers, and the
 * aging-group check, later read these cached lists, as well as the aging-group ids cached when
 * that picker opens. On the btn_ok operation it validates the form and builds three kinds of
 * schemes: individual ones (type "1") from the entry rows, grouped ones (type "2") from the plan
 * rows, and expected-loss ones (type "3") from the aging entry. It then calls
 * BadDebtAccrualService once per organization, saves each successful accrual record, and reports
 * on the parent view before closing.
 */
package kd.fi.ar.formplugin.baddebtnew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.business.service.baddebtnew.BadDebtAccrualService;
import kd.fi.ar.helper.BadDebtAccrualHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.AccrualRateRow;
import kd.fi.ar.vo.baddebtnew.AccrualResult;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Holds no instance state of its own. Everything shared between events lives either in the data
 * model or in page-cache entries. Those entries are keyed by an organization id followed by
 * "planIds" or "agingIds".
 */
public class BadDebtAccrueEdit extends AbstractFormPlugin {

    /**
     * Gets one info line per organization after each accrual service call, with the success flag
     * and error message.
     */
    protected static final Log logger = LogFactory.getLog(BadDebtAccrueEdit.class);

    /**
     * Wires three before-F7 listeners: accrual plan, aging group and organization. Each one
     * replaces the picker's list filter with an id-in filter built from the selected organizations
     * and the page cache.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // F7 和点击侦听
        this.addClickListeners("btn_ok", "e_extfilterdes");
        BasedataEdit accrualSchemeF7 = this.getControl("p_accrualscheme");
        accrualSchemeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 计提方案F7仅显示所选组织下可用的计提方案
            int row = this.getModel().getEntryCurrentRowIndex("planentry");
            DynamicObject org = (DynamicObject) this.getModel().getValue("p_org", row);

            List<Long> param = new ArrayList<>(8);

            // Reads the per-organization plan lists that afterCreateNewData wrote under orgId +
            // "planIds". For example, organization 100 is stored under "100planIds".
            Map<String, String> pageCacheAll = getPageCache().getAll();
            // 若组织字段为空，则取所有被选中组织下的计提方案
            if (org == null) {
                // With no organization on the row, the plans of every selected organization are
                // pooled. A plan shared by two organizations appears twice in the list, which does
                // no harm inside an in filter.
                for (Long orgId : getOrgIds()) {
                    param.addAll(
                            SerializationUtils.fromJsonStringToList(pageCacheAll.get(orgId.toString() + "planIds"), Long.class));
                }
            } else {
                // 组织不为空，则查询该组织下的计提方案
                param.addAll(
                        SerializationUtils.fromJsonStringToList(pageCacheAll.get(org.getString("id") + "planIds"), Long.class));
            }

            // Overwrites any earlier list filter, so the picker shows only the gathered plan ids.
            // An empty list leaves nothing to pick.
            QFilter idFilter = new QFilter("id", QCP.in, param);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(idFilter);
        });

        // Offers only aging groups that every listed organization may use, pooled across all
        // selected organizations.
        BasedataEdit agingGroupF7 = this.getControl("aginggroup");
        agingGroupF7.addBeforeF7SelectListener((beforeF7SelectEvent -> {
            // 显示选择的所有组织下有使用权的账龄分组
            Set<Long> orgIds = getOrgIds();
            Set<Long> param = new HashSet<>(8);

            Map<String, String> agingIdsCacheMap = new HashMap<>(8);

            // For each selected organization, queries the enabled aging groups of group type "0"
            // that the organization has use of, fetching only their ids.
            for (Long orgId : orgIds) {
                DynamicObjectCollection accrualAgings = BaseDataServiceHelper.queryBaseData("ar_accrualaging", orgId,
                        new QFilter("enable", QCP.equals, "1").and(new QFilter("grouptype", "ftlike", "0")), "id");

                List<Long> agingIds = accrualAgings.stream().map(aging -> aging.getLong("id")).collect(Collectors.toList());
                param.addAll(agingIds);

                // Caches each organization's list as JSON under orgId + "agingIds".
                // propertyChanged then checks a chosen group against this list without querying
                // again. The cache is written only when this picker opens.
                agingIdsCacheMap.put(orgId.toString() + "agingIds", SerializationUtils.toJsonString(agingIds));
            }

            getPageCache().put(agingIdsCacheMap);

            // The set removes groups shared by several organizations before the filter is built.
            QFilter idFilter = new QFilter("id", QCP.in, param);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(idFilter);
        }));

        // 分组认定页签-组织F7适用范围过滤，仅显示所选多组织
        BasedataEdit orgF7 = this.getControl("p_org");
        // Offers the organizations selected in multyorg, narrowed to those that may use the row's
        // plan when one is already chosen.
        orgF7.addBeforeF7SelectListener((beforeF7SelectEvent -> {

            // getOrgIds builds a new set on each call, so removing entries below does not touch
            // the model.
            Set<Long> param = getOrgIds();

            // 已选计提方案时，仅保留可使用该方案的组织
            int row = this.getModel().getEntryCurrentRowIndex("planentry");
            DynamicObject accrualScheme = (DynamicObject) this.getModel().getValue("p_accrualscheme", row);

            if (accrualScheme != null) {
                Long schemeId = accrualScheme.getLong("id");
                Iterator<Long> iterator = param.iterator();

                Map<String, String> pageCacheAll = getPageCache().getAll();

                // Keeps an organization only if its cached plan list contains the row's plan. If
                // the cached list comes back null, the organization is dropped. Example: plan 7
                // cached for organization 100 but not for organization 200 leaves only 100 in the
                // picker.
                while (iterator.hasNext()) {
                    Long orgId = iterator.next();
                    List<Long> schemeIds =
                            SerializationUtils.fromJsonStringToList(pageCacheAll.get(orgId.toString() + "planIds"), Long.class);

                    if (schemeIds != null) {
                        if (!schemeIds.contains(schemeId)) {
                            iterator.remove();
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }

            // The surviving organization ids become the picker's only allowed ids.
            QFilter idFilter = new QFilter("id", QCP.in, param);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(idFilter);
        }));
    }

    /**
     * Fills defaults only when the view opened in edit status and the opener passed a non-empty
     * multyorg parameter. In every other case, only the tab switch below takes effect.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 1. 给 参数-个别认定页签-期间 附上默认的值
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // Activates tabpageap4 before the status check, so it happens whatever the status is.
        Tab tabap = this.getControl("tabap");
        tabap.activeTab("tabpageap4");
        if (OperationStatus.EDIT.equals(status)) {
            List<Object> multyorg = (List<Object>) formShowParameter.getCustomParam("multyorg");
            // Returns early with no period, rate table, aging or plan defaults when no
            // organizations were passed.
            if (ObjectUtils.isEmpty(multyorg)) {
                return;
            }

            Object period = formShowParameter.getCustomParam("period");
            // The localized opening-period label is the fallback name. It is replaced by the
            // opener's periodname whenever a period parameter is present.
            String periodName = ResManager.loadKDString("期初", "BadDebtAccrueEdit_0", "fi-ar-formplugin");
            if (EmptyUtils.isNotEmpty(period)) {
                // 有期间时取期间名称
                periodName = (String) formShowParameter.getCustomParam("periodname");
            }

            // 是否期初
            Boolean isPeriod = (Boolean) formShowParameter.getCustomParam("isperiod");
            // 获取汇率表
            Object exratetable = formShowParameter.getCustomParam("exratetable");

            // 备注-多选-默认要选中多个组织
            this.getModel().setValue("multyorg", multyorg.toArray());
            // 2.给 参数-个别认定页签-期间元素附上默认的值
            this.getModel().setValue("period", period);
            // 3. 给 参数-个别认定页签-是否期初附上默认的值
            this.getModel().setValue("isperiod", isPeriod);
            // 4. 给 参数-个别认定页签-期间名称
            this.getModel().setValue("listperiod", periodName);
            // 5. 给 参数-个别认定页签-汇率表
            this.getModel().setValue("exratetable", exratetable);
            // 6. 给 参数-个别认定页签-汇率时间
            this.getModel().setValue("exratedate", getPeriodEndDate());

            // The login organization decides whose default aging group is used: itself if it is
            // among the passed organizations, otherwise the first passed organization.
            long currentOrg = RequestContext.get().getOrgId();
            DynamicObject accrualaging = null;
            // 账龄分组分别获取
            QFilter filter = new QFilter("enable", QCP.equals, "1");
            QFilter defaultFilter = new QFilter("isdefault", QCP.equals, "1");
            QFilter groupFilter = new QFilter("grouptype", "ftlike", "0");
            // 当前登录组织在所选组织中则取当前组织的默认账龄分组，否则取第一个组织的
            if (multyorg.contains(currentOrg)) {
                DynamicObjectCollection accrualagings = BaseDataServiceHelper.queryBaseData("ar_accrualaging", currentOrg,
                        filter.and(defaultFilter).and(groupFilter), "id");
                // Takes the first row returned. When several groups are flagged default, the query
                // order decides which one wins.
                if ((accrualagings != null) && (!accrualagings.isEmpty())) {
                    accrualaging = accrualagings.get(0);
                }
            } else {
                // Long.parseLong over toString accepts the first organization id whether the list
                // holds numbers or strings.
                DynamicObjectCollection accrualagings =
                        BaseDataServiceHelper.queryBaseData("ar_accrualaging", Long.parseLong(multyorg.get(0).toString()),
                                filter.and(defaultFilter).and(groupFilter), "id");
                if ((accrualagings != null) && (!accrualagings.isEmpty())) {
                    accrualaging = accrualagings.get(0);
                }
            }

            // When no default group is found, aginggroup and the aging entry are left empty.
            if (accrualaging != null) {
                // 账龄分组默认值
                DynamicObject aging = BusinessDataServiceHelper.loadSingleFromCache(accrualaging.getLong("id"),
                        "ar_accrualaging");
                this.getModel().setValue("aginggroup", aging.getLong("id"));
                // 预期损失页签的默认账龄
                this.setAccrualAging(aging);
            }

            // 分组认定页签默认值默认组织下的有效的计提方案
            Map<String, String> planIdsCacheMap = new HashMap<>(8);
            // Adds one plan-entry row per enabled plan of each organization, copying the plan's
            // method and frequency, so the grouped tab opens already populated.
            for (Object orgId : multyorg) {
                Long id = Long.parseLong(orgId.toString());
                DynamicObjectCollection baddebtAccrualPlans =
                        BaseDataServiceHelper.queryBaseData("ar_baddebtaccrualplan", id,
                                new QFilter("enable", QCP.equals, "1"), "id,accrualmethod,accrualfrequency");
                for (DynamicObject plan : baddebtAccrualPlans) {
                    long planId = plan.getLong("id");
                    int newrow = this.getModel().createNewEntryRow("planentry");
                    this.getModel().setValue("p_org", id, newrow);
                    this.getModel().setValue("p_accrualscheme", planId, newrow);

                    this.getModel().setValue("p_accrualmethod", plan.getString("accrualmethod"), newrow);
                    this.getModel().setValue("p_accrualfrequency", plan.getString("accrualfrequency"), newrow);
                }

                // Collects the same plan ids again for the page cache. An organization with no
                // enabled plan is cached as an empty list, not left out.
                List<Long> planIds = new ArrayList<>(8);
                for (DynamicObject plan : baddebtAccrualPlans) {
                    planIds.add(plan.getLong("id"));
                }
                planIdsCacheMap.put(id.toString() + "planIds", SerializationUtils.toJsonString(planIds));
            }
            // Writes all organizations' plan lists in one put. The plan and organization pickers
            // depend on these entries existing.
            getPageCache().put(planIdsCacheMap);
        }
    }

    /**
     * Reacts only to the extended-filter field. It needs the row's accrual object, builds that
     * entity's field tree, and opens the condition designer with the condition saved for the row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();

        // 个别认定的扩展过滤器
        if ("e_extfilterdes".equals(key)) {
            // 如果未填写计提对象，点击后提示填写
            int rowCount = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject accrualObj = (DynamicObject) this.getModel().getValue("e_accrualobj", rowCount);

            if (accrualObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写本行的“计提对象”。", "BadDebtAccrueEdit_17",
                        "fi-ar-formplugin"));
                return;
            }

            // entityobject names the bill entity whose fields the condition may refer to.
            String entityName = accrualObj.getString("entityobject");

            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);

            TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
            // The property tree is passed to the designer as JSON so it can list the entity's
            // fields.
            String fldNodes = SerializationUtils.toJsonString(srcBillNode);

            LargeTextEdit largeTextEdit = (LargeTextEdit) getView().getControl("e_extfilter");
            // The condition JSON sits in the large-text control's tag field, so reopening the
            // designer shows whatever was saved earlier for the row.
            String conditionJson = (String) getModel().getValue(largeTextEdit.getTagFieldKey());
            // Passes false for the head-only flag, so entry fields are offered too. The control
            // key also serves as the close-callback action id that closedCallBack matches.
            showConditionForm(conditionJson, mainType.getName(), false, fldNodes, key);
        }
    }

    /**
     * Stores what the condition designer returns: the full JSON goes into the tag field, and its
     * readable description into e_extfilterdes. Blank return data leaves both untouched, so
     * cancelling keeps the previous condition.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();

        if ("e_extfilterdes".equals(actionId)) {
            LargeTextEdit largeTextEdit = (LargeTextEdit) getView().getControl("e_extfilter");
            if (StringUtils.isNotBlank(returnData)) {
                CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(returnData, CRCondition.class);
                getModel().setValue(largeTextEdit.getTagFieldKey(), returnData);

                // Example: a 300-character description is saved as its first 255 characters, while
                // the tag field still keeps the complete JSON condition.
                if (condition.getExprDesc().length() > 255) {
                    getModel().setValue(actionId, condition.getExprDesc().substring(0, 255));
                } else {
                    getModel().setValue(actionId, condition.getExprDesc());
                }
            }
        }
    }

    /**
     * Rebuilds the expected-loss aging entry from an aging group's own entry rows. A null group
     * changes nothing.
     */
    private void setAccrualAging(DynamicObject aging) {

        if (aging == null) {
            return;
        }

        int entryentity = this.getModel().getEntryRowCount("agingentry");
        // 若分录中有数据，先删除
        if (entryentity > 0) {
            // Clears the old rows first, so switching groups never mixes sections from two groups.
            this.getModel().deleteEntryData("agingentry");
        }

        // Shows the a_endyear column only when the group's groupbasis is "1", and hides it for any
        // other value.
        if ("1".equals(aging.getString("groupbasis"))) {
            this.getView().setVisible(true, new String[] {"a_endyear"});
        } else {
            this.getView().setVisible(false, new String[] {"a_endyear"});
        }

        DynamicObjectCollection lagings = aging.getDynamicObjectCollection("entry");
        // Copies section, day-more flag, start day, end day and end year field by field. a_percent
        // is left empty for the user, and validateField rejects it later if it is blank or zero.
        for (DynamicObject laging : lagings) {

            // 1.创建新行
            int newrow = this.getModel().createNewEntryRow("agingentry");

            // 2.设置值
            this.getModel().setValue("a_section", laging.getString("e_section"), newrow);
            this.getModel().setValue("a_isdaymore", laging.getString("e_isdaymore"), newrow);
            this.getModel().setValue("a_startday", laging.getString("e_startday"), newrow);
            this.getModel().setValue("a_endday", laging.getString("e_endday"), newrow);
            this.getModel().setValue("a_endyear", laging.getString("e_endyear"), newrow);
        }
    }

    /**
     * Supplies the default exchange-rate date: the chosen period's end date, or the current date
     * when no period is set.
     */
    private Date getPeriodEndDate() {
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (EmptyUtils.isNotEmpty(period)) {
            return period.getDate("enddate");
        } else {
            return new Date();
        }
    }

    /**
     * Reads the ids of the organizations selected in multyorg through each row's fbasedataid. The
     * set drops duplicates, and a new set is returned on every call.
     */
    private Set<Long> getOrgIds() {
        DynamicObjectCollection multyOrg = (DynamicObjectCollection) this.getModel().getValue("multyorg");
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject org : multyOrg) {
            orgIds.add((Long) org.getDynamicObject("fbasedataid").getPkValue());
        }
        return orgIds;
    }

    /**
     * Handles two fields, aginggroup and p_accrualscheme. Only the first change-set entry's new
     * value is looked at.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        if ("aginggroup".equals(key)) {
            // The usage-right check reads the current model value. The rebuild further down uses
            // the change's new value.
            DynamicObject aginggroup = (DynamicObject) this.getModel().getValue("aginggroup");
            // 判断账龄分组是否有所选所有的组织下的使用权
            if (aginggroup != null) {
                DynamicObjectCollection multyOrg = (DynamicObjectCollection) this.getModel().getValue("multyorg");
                StringBuilder errMsg = new StringBuilder();
                Map<String, String> pageCacheAll = this.getPageCache().getAll();
                for (DynamicObject org : multyOrg) {
                    Long orgId = (Long) org.getDynamicObject("fbasedataid").getPkValue();

                    // Prefers the ids cached when the aging-group picker was opened. If the cache
                    // gives back null for an organization, it runs the same query as the picker
                    // instead.
                    List<Long> agingIds = SerializationUtils.fromJsonStringToList(pageCacheAll.get(orgId.toString() + "agingIds"),
                            Long.class);
                    if (agingIds == null) {
                        agingIds = BaseDataServiceHelper.queryBaseData("ar_accrualaging", orgId,
                                new QFilter("enable", QCP.equals, "1").and(new QFilter("grouptype", "ftlike", "0")), "id")
                                .stream().map(aging -> aging.getLong("id")).collect(Collectors.toList());
                    }
                    // Each organization that lacks the group is added by name, joined with "、", so
                    // a single message lists them all. Example: a group usable in A but not in B
                    // or C gives "B、C".
                    if (!agingIds.contains(aginggroup.getLong("id"))) {
                        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                            errMsg.append('、');
                        }
                        errMsg.append(org.getDynamicObject("fbasedataid").getString("name"));
                    }
                }
                // 存在无使用权的组织则提示
                if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString(
                                    "账龄分组在%s下无使用权，请修改账龄分组或重新设置账龄分组的分配权限。", "BadDebtAccrueEdit_14",
                                    "fi-ar-formplugin", errMsg.toString()));
                    // 清空账龄分组
                    this.getModel().setValue("aginggroup", null);
                    // Stops here after clearing the field, so the aging entry is not rebuilt for a
                    // group that failed the check.
                    return;
                }
            }
            // A newly chosen group is reloaded in full and rebuilds the aging entry. Clearing the
            // field empties the entry.
            if (newValue != null) {

                DynamicObject agingIdDO = (DynamicObject) newValue;
                DynamicObject aging = BusinessDataServiceHelper.loadSingleFromCache(agingIdDO.getLong("id"),
                        "ar_accrualaging");

                this.setAccrualAging(aging);
            } else {
                this.getModel().deleteEntryData("agingentry");
            }
        }

        // Choosing a plan copies its accrualmethod and accrualfrequency into the row's display
        // fields. Clearing the plan empties both.
        if ("p_accrualscheme".equals(key)) {
            if (newValue != null) {
                DynamicObject schemeDO = (DynamicObject) newValue;
                this.getModel().setValue("p_accrualmethod", schemeDO.getString("accrualmethod"));

                this.getModel().setValue("p_accrualfrequency", schemeDO.getString("accrualfrequency"));
            } else {
                this.getModel().setValue("p_accrualmethod", null);
                this.getModel().setValue("p_accrualfrequency", null);
            }
        }
    }

    /**
     * Runs the whole accrual after the btn_ok operation. The order of steps matters. validateField
     * throws before any work is done. All three scheme lists are built before the per-organization
     * loop. A plan row that does not match an organization's settlement model stops the run before
     * any service call.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String key = op.getOperateKey();

        if ("btn_ok".equals(key)) {

            // 1.校验必录字段
            this.validateField();
            // orgIds and orgNameMap are both read from multyorg, so every organization in the
            // later loop has a display name for messages.
            Set<Long> orgIds = getOrgIds();
            Map<Long, String> orgNameMap = this.getOrgNameMap();
            // Zero stands for "no period" and is passed to the service unchanged when the period
            // field is empty.
            Long periodId = Long.valueOf(0L);
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            if (period != null) {
                periodId = period.getLong("id");
            }

            // Maps each organization to its previous-period id as a string, supplied by the
            // opener. It is read only when isperiod is false.
            Map<Long, String> orgAndPreperiodMap =
                    (Map<Long, String>) this.getView().getFormShowParameter().getCustomParam("preperiodId");
            boolean isPeriod = (boolean) this.getModel().getValue("isperiod");
            // 汇率表
            DynamicObject exrateTable = (DynamicObject) this.getModel().getValue("exratetable");
            Date exrateDate = (Date) this.getModel().getValue("exratedate");
            // exrateTable cannot be null here, because validateField has already rejected an empty
            // exratetable.
            Long exrateTableId = exrateTable.getLong("id");

            // Fetches app parameter ar_003 for every selected organization in one call. A value of
            // "1" is treated as the material settlement model in the checks below.
            Map<Long, Object> settleModelMap = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, new ArrayList<>(orgIds),
                    "ar_003");

            // 2.循环个别认定分录，组装为方案
            // 个别认定方案
            List<AccrualScheme> individualSchemes = new ArrayList<>(8);
            // Each entry row that yields a filter becomes one individual scheme. The resulting
            // list is then shared by every organization.
            int rowCount = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < rowCount; i++) {
                Object tempObject = this.getModel().getValue("e_accrualobj", i);
                // validateField has already rejected rows without an accrual object, so this null
                // check is only a second guard.
                if (null != tempObject) {
                    DynamicObject accrualObject = (DynamicObject) tempObject;
                    String entityObject = accrualObject.getString("entityobject");
                    // 1）计提对象、客户有值的，依据客户过滤
                    QFilter accrualFilter = this.getIndividualFilter(i);
                    // 2）若附有扩展条件，则二者关系为“且”
                    QFilter extFilter = this.getExtFilter(entityObject, i, settleModelMap, orgNameMap);
                    // Example: customers plus an extended condition give the customer filter AND
                    // the condition. Customers alone give the customer filter, and a condition
                    // alone gives the condition. With neither, the filter is null and the row is
                    // skipped.
                    if (accrualFilter == null) {
                        accrualFilter = extFilter;
                    } else {
                        if (extFilter != null) {
                            accrualFilter.and(extFilter);
                        }
                    }

                    // 用户所有的分录行都为空时，计提不走个别认定选项
                    if (accrualFilter != null) {
                        // Type "1" marks an individual scheme. Its rate comes from the row's
                        // e_accrualrate, and offsetting is always off.
                        AccrualScheme accrualScheme = new AccrualScheme();
                        accrualScheme.setAccrualType("1");
                        accrualScheme.setEntityKey(entityObject);
                        accrualScheme.setAccrualObjId(accrualObject.getLong("id"));
                        accrualScheme.setIndividualReason((String) this.getModel().getValue("e_individualreason", i));
                        // 查询单据的过滤条件
                        accrualScheme.setCondition(accrualFilter);

                        accrualScheme.setIndividual(true);
                        accrualScheme
                                .setAccrualPercentForIndividual((BigDecimal) this.getModel().getValue("e_accrualrate", i));
                        accrualScheme.setOffset(false);

                        individualSchemes.add(accrualScheme);
                    }
                }
            }

            // 3.解析分组认定页面，依据组织循环
            Map<Long, List<AccrualScheme>> orgIdAndSchemesMap = new HashMap<>(8);
            // Remembers the frequency of each organization's first plan row, so later rows of the
            // same organization can be compared with it.
            Map<Long, String> orgIdAndFrequencyMap = new HashMap<>(8);
            DynamicObjectCollection planEntries = (DynamicObjectCollection) this.getModel().getValue("planentry");
            Set<Long> schemeIds = new HashSet<>(8);
            // Collects plan ids first so all plans load in a single cache call. validateField
            // guarantees that every row has a plan.
            for (DynamicObject entry : planEntries) {
                DynamicObject accrualScheme = entry.getDynamicObject("p_accrualscheme");
                schemeIds.add(accrualScheme.getLong("id"));
            }
            // Keyed by plan id. Each row finds its plan through the p_accrualscheme.id path.
            Map<Object, DynamicObject> schemeIdAndDOMap =
                    BusinessDataServiceHelper.loadFromCache(schemeIds.toArray(), "ar_baddebtaccrualplan");

            // Loaded only once, and only when a rule targets ar_finarbill, since only those rules
            // need the metadata.
            MainEntityType entityType = null;
            // 记录计提方案与组织结算模式不匹配的行
            Set<String> errorPlanRow = new HashSet<>(8);
            // One-based row counter used in the mismatch message.
            int planRowCount = 0;
            for (DynamicObject entry : planEntries) {
                planRowCount++;
                DynamicObject org = entry.getDynamicObject("p_org");
                Long orgId = org.getLong("id");
                // 获取计提方案的scheme对象
                Object accrualSchemeId = entry.get("p_accrualscheme.id");
                DynamicObject accrualScheme = schemeIdAndDOMap.get(accrualSchemeId);

                boolean isMaterialSettle = "1".equals(settleModelMap.get(orgId));
                // 校验【计提条件中分录所选字段】与【组织的结算模式】是否匹配
                DynamicObjectCollection ruleEntries = accrualScheme.getDynamicObjectCollection("ruleentry");
                // Checks only the rules whose accrual object is ar_finarbill. The first failing
                // rule records the row and ends the check for that plan, so each row is listed at
                // most once.
                for (int i = 0; i < ruleEntries.size(); i++) {
                    DynamicObject ruleEntry = (DynamicObject) ruleEntries.get(i);
                    DynamicObject c_accrualEntityObj = ruleEntry.getDynamicObject("c_accrualentityobj");
                    String entityName = c_accrualEntityObj.getString("entityobject");
                    // 计提对象为财务应收单时
                    if (!"ar_finarbill".equals(entityName)) {
                        continue;
                    }
                    if (entityType == null) {
                        entityType = EntityMetadataCache.getDataEntityType(entityName);
                    }

                    boolean isMatch = BadDebtAccrualHelper.validateSchemeFieldIsMatchOrgSettleModel(entityType, ruleEntry,
                            isMaterialSettle);
                    // 校验不通过时，行编号存入errorPlanRow中
                    if (!isMatch) {
                        errorPlanRow.add(String.valueOf(planRowCount));
                        break;
                    }
                }

                // Each plan row expands into one grouped scheme per rule entry. These schemes are
                // appended to the organization's list.
                List<AccrualScheme> schemesParam = this.convertSchemeParam(accrualScheme);
                List<AccrualScheme> schemes = orgIdAndSchemesMap.get(orgId);
                String accrualFrequency = accrualScheme.getString("accrualfrequency");
                // 组织第一次
                if (schemes == null) {
                    schemes = new ArrayList<>(8);
                    schemes.addAll(schemesParam);
                    orgIdAndSchemesMap.put(orgId, schemes);
                    orgIdAndFrequencyMap.put(orgId, accrualFrequency);
                } else {
                    // 此时判断计提频率是否相同，不同则抛错
                    if (!accrualFrequency.equals(orgIdAndFrequencyMap.get(orgId))) {
                        throw new KDBizException(ResManager.loadKDString("组织“%s”，分组认定页签中存在计提频率不同的计提方案，无法同时计提。",
                                "BadDebtAccrueEdit_11", "fi-ar-formplugin", org.getString("name")));
                    }
                    schemes.addAll(schemesParam);
                }
            }
            // 校验不通过时弹框提示
            if (!errorPlanRow.isEmpty()) {
                this.getView()
                        .showConfirm(ResManager.loadKDString("分组认定第%s行：计提方案中，计提对象为财务应收单的规则，账龄起算日和计提条件中配置的分录字段（明细或收款计划）需要与组织的结算模型对应，请修改后重试。",
                                "BadDebtAccrueEdit_15", "fi-ar-formplugin", String.join("、", errorPlanRow)), MessageBoxOptions.OK,
                                ConfirmTypes.Delete, new ConfirmCallBackListener());
                return;
            }

            // 4.预期损失方案
            List<AccrualScheme> expectSchemes = new ArrayList<>(8);
            // Builds one expected-loss scheme of type "3" per selected accrual object. They all
            // share the same aging ranges and percentages read from the aging entry.
            DynamicObjectCollection accrualObjs = (DynamicObjectCollection) this.getModel().getValue("accrualobject");
            if (accrualObjs != null && accrualObjs.size() > 0) {
                for (DynamicObject obj : accrualObjs) {
                    DynamicObject acccrualObj = obj.getDynamicObject("fbasedataid");
                    AccrualScheme accrualScheme = new AccrualScheme();
                    accrualScheme.setAccrualType("3");
                    accrualScheme.setEntityKey(acccrualObj.getString("entityobject"));
                    accrualScheme.setAccrualObjId(acccrualObj.getLong("id"));
                    accrualScheme.setOffset(false);

                    Map<Integer, String> agingRange = new HashMap<>(8);
                    // 存放各账龄区间值对应的计提比例
                    Map<Integer, BigDecimal> accrualPercentForScheme = new HashMap<>(8);
                    // 遍历账龄分录获取所有的余额区间、预期损失百分比
                    int agingEntryRow = this.getModel().getEntryRowCount("agingentry");
                    // 账龄分录最小值
                    int agingStartDay = Integer.MAX_VALUE;

                    // Keys both maps by end day. A day-more row is keyed by Integer.MAX_VALUE and
                    // ends the scan, so any rows after it are ignored. Example: rows 0–30, 31–90
                    // and a day-more row from 91 give keys 30, 90 and MAX_VALUE, with a start day
                    // of 0.
                    for (int i = 0; i < agingEntryRow; i++) {
                        Integer aEndDay = (Integer) this.getModel().getValue("a_endday", i);
                        BigDecimal aPercent = (BigDecimal) this.getModel().getValue("a_percent", i);
                        boolean isDayMore = (boolean) this.getModel().getValue("a_isdaymore", i);
                        String aSection = (String) this.getModel().getValue("a_section", i);
                        int startDays = (int) this.getModel().getValue("a_startday", i);

                        // Keeps the smallest start day among the scanned rows. It stays
                        // Integer.MAX_VALUE if the aging entry is empty.
                        if (startDays < agingStartDay) {
                            agingStartDay = startDays;
                        }

                        if (isDayMore) {
                            agingRange.put(Integer.MAX_VALUE, aSection);
                            accrualPercentForScheme.put(Integer.MAX_VALUE, aPercent);
                            // 如果有大于等于的，则退出循环，获取的即为所有的余额区间、预期损失计提比例
                            break;
                        }
                        // A later row with the same end day overwrites the earlier one in both
                        // maps.
                        agingRange.put(aEndDay, aSection);
                        accrualPercentForScheme.put(aEndDay, aPercent);
                    }

                    accrualScheme.setAgingRange(agingRange);
                    accrualScheme.setAccrualPercentForScheme(accrualPercentForScheme);
                    accrualScheme.setAgingStartDay(agingStartDay);

                    expectSchemes.add(accrualScheme);
                }
            }

            // 5.按组织调用各方案计提业务
            List<AccrualResult> results = new ArrayList<>(8);
            // Any exception in the loop or in the reporting lands in the catch, which shows it on
            // this view and does not close it. Organizations already processed keep the records
            // saved for them.
            try {
                for (Long orgId : orgIds) {
                    List<AccrualScheme> schemeList = new ArrayList<>(16);
                    // 下一期间
                    Long nextPeriodId = Long.valueOf(0);
                    String nextPeriodName = null;
                    // 按组织匹配分组认定计提方案，索引位置为1
                    List<AccrualScheme> schemeObjects = orgIdAndSchemesMap.get(orgId);

                    if (!isPeriod) {
                        // 本期计提时
                        DynamicObject nextPeriod;
                        // The next period follows the frequency of the organization's first
                        // grouped scheme, or "month" when it has none. The frequency check above
                        // makes every one of its grouped schemes agree.
                        if (schemeObjects == null || schemeObjects.size() == 0) {
                            // 当前会计期间的下一期间
                            nextPeriod = BadDebtAccrualHelper.getNextAccrualPeriod(periodId, "month");
                        } else {
                            nextPeriod = BadDebtAccrualHelper.getNextAccrualPeriod(periodId,
                                    schemeObjects.get(0).getAccrualFrequency());
                        }
                        // 没有下一期间，提示用户维护
                        if (nextPeriod == null) {
                            throw new KDBizException(ResManager.loadKDString("坏账计提：下一期间获取失败，请检查期间配置。",
                                    "BadDebtAccrueEdit_4", "fi-ar-formplugin"));
                        }
                        nextPeriodId = nextPeriod.getLong("id");
                        nextPeriodName = nextPeriod.getString("name");
                    }

                    // 个别认定方案，索引位置为0
                    schemeList.addAll(individualSchemes);

                    // 分组认定方案
                    if (schemeObjects != null) {
                        schemeList.addAll(schemeObjects);
                    }

                    // 预期损失方案，索引位置为2
                    schemeList.addAll(expectSchemes);

                    // 计提业务
                    BadDebtAccrualService badDebtAccrualService = new BadDebtAccrualService(orgId, periodId);
                    // The opening period uses no previous period. Otherwise, a missing or empty
                    // map entry becomes zero, and a value such as "15" parses to 15.
                    String prePeriodString = isPeriod ? "" : orgAndPreperiodMap.get(orgId);
                    Long prePeriodId = (prePeriodString == null || "".equals(prePeriodString)) ? 0L : Long.parseLong(prePeriodString);

                    AccrualResult accrualResult =
                            badDebtAccrualService.badDebtAccrual(prePeriodId, schemeList, isPeriod, exrateTableId, exrateDate);

                    results.add(accrualResult);

                    logger.info(String.format("BadDebtAccrueEdit-result:orgId:%s,periodId:%s,sucess:%s,preperiodId:%s,errorMsg:%s",
                            orgId, periodId, accrualResult.isSuccess(), prePeriodId, accrualResult.getErrorMsg()));

                    // 6.修改并保存坏账计提状态
                    if (accrualResult.isSuccess()) {
                        // Only a successful organization gets its record marked as accrued and,
                        // outside the opening period, a next-period record created.
                        this.updateAccrualRecord(orgId, periodId, isPeriod);

                        // 7.新增下一期的坏账计提状态
                        if (!isPeriod) {
                            BadDebtAccrualHelper.insertNextPeriodBadDebtAccrue(orgId, nextPeriodId, periodId, Long.valueOf(0),
                                    Boolean.FALSE, nextPeriodName, exrateTableId);
                        }
                    }
                }

                StringBuilder successMsg = new StringBuilder();
                StringBuilder errMsg = new StringBuilder();

                // Successful organization names are joined with "、" into one success message. Each
                // failure gets its own line with the organization name and the service's error
                // text.
                if (results.size() > 0) {
                    for (AccrualResult re : results) {
                        Long idKey = re.getOrgId();
                        if (re.isSuccess()) {
                            if (!(successMsg.length() == 0) && !"".equals(successMsg.toString())) {
                                successMsg.append('、');
                            }
                            successMsg.append(orgNameMap.get(idKey));
                        } else {
                            if (!(errMsg.length() == 0) && !"".equals(errMsg.toString())) {
                                errMsg.append('\n');
                            }
                            errMsg.append(
                                    String.format(ResManager.loadKDString("组织“%1$s”，%2$s", "BadDebtAccrueEdit_1", "fi-ar-formplugin"),
                                            orgNameMap.get(idKey), re.getErrorMsg()));
                        }
                    }
                }
                if (successMsg.length() > 0 && !"".equals(successMsg.toString())) {
                    // Both notifications go to the parent view, because this dialog is closed
                    // right afterwards.
                    this.getView().getParentView().showSuccessNotification(
                            ResManager.loadKDString("组织“%s”，计提成功。", "BadDebtAccrueEdit_13", "fi-ar-formplugin", successMsg));
                }
                if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                    this.getView().getParentView().showErrorNotification(errMsg.toString());
                }
                this.getView().invokeOperation("close");
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    /**
     * Turns one accrual plan into grouped schemes, one per rule entry. Each scheme carries the
     * rule's rate table as aging ranges, its stored condition as a QFilter on the rule's accrual
     * object, and optional offset settings. A null plan gives an empty list.
     */
    private List<AccrualScheme> convertSchemeParam(DynamicObject accrualScheme) {
        List<AccrualScheme> schemeList = new ArrayList<>(8);
        if (accrualScheme == null) {
            return schemeList;
        }
        DynamicObjectCollection cardEntries = accrualScheme.getDynamicObjectCollection("ruleentry");
        for (DynamicObject cardEntry : cardEntries) {
            AccrualScheme groupScheme = new AccrualScheme();
            // 存放各账龄区间值，对应的显示值
            Map<Integer, String> agingRange = new HashMap<>(8);
            // 存放各账龄区间值对应的计提比例
            Map<Integer, BigDecimal> accrualPercentForScheme = new HashMap<>(8);
            String offsetRule = cardEntry.getString("c_offset");
            // An empty c_offset means no offset rule. Any other value enables offsetting, which is
            // switched off again below when the rule's detail JSON holds no rows.
            boolean isOffset = !"".equals(offsetRule);
            // 若启用冲减规则，解析冲减规则明细
            if (isOffset) {
                String offsetRuleJson = cardEntry.getString("c_offset_tag");

                List<AccrualOffsetVo> accrualOffsetVos =
                        SerializationUtils.fromJsonStringToList(offsetRuleJson, AccrualOffsetVo.class);
                if (accrualOffsetVos != null && accrualOffsetVos.size() != 0) {
                    // 收款单的匹配字段值集合
                    ArrayList<String> offsetFieldForReceivedBill = new ArrayList<>(8);
                    // 应收单的匹配字段值集合
                    ArrayList<String> offsetFieldForRecBill = new ArrayList<>(8);
                    // 被冲减单据的匹配字段值集合
                    ArrayList<String> offsetedField = new ArrayList<>(8);

                    // 是否包含期间
                    boolean includePeriod = cardEntry.getBoolean("c_includeperiod");

                    // Fills three parallel field lists from each offset detail. Received-bill
                    // fields are collected only when the rule includes the period.
                    for (AccrualOffsetVo vo : accrualOffsetVos) {
                        if (includePeriod) {
                            offsetFieldForReceivedBill.add(vo.getReceivedfield());
                        }
                        offsetFieldForRecBill.add(vo.getRecbillfield());
                        offsetedField.add(vo.getOffsetbillfield());
                    }

                    // 依据冲减规则判断被冲减单据类型
                    String offsetedBillEntity = "ar_revcfmbill";
                    if ("1".equals(offsetRule)) {
                        // 取值经营流水
                        offsetedBillEntity = "ar_busbill";
                    }

                    groupScheme.setOffsetVoList(accrualOffsetVos);
                    groupScheme.setOffsetFieldForReceivedBill(offsetFieldForReceivedBill);
                    groupScheme.setOffsetFieldForRecBill(offsetFieldForRecBill);
                    groupScheme.setOffsetedField(offsetedField);
                    groupScheme.setIncludePeriod(includePeriod);
                    groupScheme.setOffsetBillEntity(offsetedBillEntity);

                } else {
                    // 若不存在冲减规则明细，则不启用冲减规则
                    isOffset = false;
                }
            }

            // 账龄分录最小值
            int agingStartDay = Integer.MAX_VALUE;
            // 解析计提比例表格，获取所有的余额区间、预期损失百分比
            String accrualRateJson = cardEntry.getString("c_accrualrate_tag");
            // Parses the rate table the same way as the expected-loss aging entry. Keys are end
            // days, a day-more row uses Integer.MAX_VALUE and stops the scan, and the smallest
            // start day is kept. A later row with the same end day overwrites the earlier one.
            List<AccrualRateRow> accrualRateRows = SerializationUtils.fromJsonStringToList(accrualRateJson, AccrualRateRow.class);
            for (AccrualRateRow row : accrualRateRows) {

                int startdays = row.getStartdays();
                if (startdays < agingStartDay) {
                    agingStartDay = startdays;
                }

                if (row.isDaymore()) {
                    agingRange.put(Integer.MAX_VALUE, row.getSection());
                    accrualPercentForScheme.put(Integer.MAX_VALUE, row.getAccrualrate());
                    // 如果有大于等于的，则退出循环，获取的即为所有的余额区间、预期损失计提比例
                    break;
                }
                agingRange.put(row.getEnddays(), row.getSection());
                accrualPercentForScheme.put(row.getEnddays(), row.getAccrualrate());
            }

            // A rule without an accrual object aborts the conversion, and with it the whole run,
            // because the condition has to be built against a concrete entity.
            DynamicObject accrualObject = cardEntry.getDynamicObject("c_accrualentityobj");
            if (accrualObject == null) {
                throw new KDBizException(ResManager.loadKDString("计提方案中存在计提对象为空，请重新设置计提方案。", "BadDebtAccrueEdit_3",
                        "fi-ar-formplugin"));
            }

            String accrualObjectName = accrualObject.getString("entityobject");

            // 解析计提条件表格
            String condition = cardEntry.getString("c_condition_tag");
            // Rebuilds the stored condition into a QFilter using the accrual object's entity
            // metadata.
            CRCondition formula = (CRCondition) SerializationUtils.fromJsonString(condition, CRCondition.class);
            FilterCondition filterCondition = formula.getFilterCondition();

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(accrualObjectName);
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
            filterBuilder.buildFilter(false);
            QFilter accrualFilter = filterBuilder.getQFilter();

            // Type "2" marks grouped schemes. The plan id and frequency are copied onto each one,
            // and afterDoOperation reads the frequency to pick the next period.
            groupScheme.setEntityKey(accrualObjectName);
            groupScheme.setAccrualObjId(accrualObject.getLong("id"));
            groupScheme.setAccrualType("2");
            groupScheme.setCondition(accrualFilter);
            groupScheme.setIndividual(false);
            groupScheme.setAccrualPercentForScheme(accrualPercentForScheme);
            groupScheme.setAccrualSchemeId(accrualScheme.getLong("id"));
            groupScheme.setAccrualFrequency(accrualScheme.getString("accrualfrequency"));
            groupScheme.setAgingRange(agingRange);
            groupScheme.setAgingStartDay(agingStartDay);
            groupScheme.setOffset(isOffset);
            groupScheme.setAgingDateEntity(cardEntry.getString("c_agingstartdate"));

            schemeList.add(groupScheme);
        }
        return schemeList;
    }

    /**
     * Throws a KDBizException at the first broken rule, checked in this order: exchange-rate table
     * and date, individual rows, plan rows, the expected-loss pairing, then aging percentages. It
     * returns normally only when every check passes.
     */
    private void validateField() {
        // 校验汇率表和汇率日期非空
        StringBuilder errMsg = new StringBuilder();
        // Gathers both missing rate fields before throwing, so one message names them both,
        // separated by a comma.
        boolean isFault = false;
        Object exrateTable = this.getModel().getValue("exratetable");
        if (exrateTable == null) {
            isFault = true;
            String fieldName = this.getModel().getProperty("exratetable").getDisplayName().getLocaleValue();
            if (errMsg.length() > 0) {
                errMsg.append(',');
            }
            errMsg.append(fieldName);
        }

        Object exrateDate = this.getModel().getValue("exratedate");
        if (exrateDate == null) {
            isFault = true;
            String fieldName = this.getModel().getProperty("exratedate").getDisplayName().getLocaleValue();
            if (errMsg.length() > 0) {
                errMsg.append(',');
            }
            errMsg.append(fieldName);
        }

        if (isFault) {
            throw new KDBizException(
                    ResManager.loadKDString("请填写以下字段：%s。", "BadDebtAccrueEdit_6", "fi-ar-formplugin", errMsg));
        }

        // Tracks customers per accrual-object entity. The same customer may appear under different
        // entities, but not twice under one. Example: customer 5 in two rows whose objects share
        // an entity throws; under two different entities it passes.
        Map<String, Set<Long>> objAndCustoms = new HashMap<>(8);
        // 个别认定-分录-计提对象、计提比例、客户非空，客户不可重复
        DynamicObjectCollection entries = (DynamicObjectCollection) this.getModel().getValue("entry");
        for (DynamicObject entry : entries) {
            // 按计提对象进行客户选择不可重复
            DynamicObject accrualObj = entry.getDynamicObject("e_accrualobj");
            DynamicObjectCollection customer = entry.getDynamicObjectCollection("e_customer");

            BigDecimal accrualRate = entry.getBigDecimal("e_accrualrate");
            // A zero rate is treated the same as a missing one.
            if (accrualObj == null || accrualRate == null || (accrualRate.compareTo(BigDecimal.ZERO) == 0)) {
                LocaleString objName = this.getModel().getProperty("e_accrualobj").getDisplayName();
                LocaleString rateName = this.getModel().getProperty("e_accrualrate").getDisplayName();

                throw new KDBizException(String.format(
                        ResManager.loadKDString("个别认定页签存在必录字段为空，请填写以下字段：%1$s、%2$s。", "BadDebtAccrueEdit_7",
                                "fi-ar-formplugin"),
                        objName, rateName));
            }

            String entityObject = accrualObj.getString("entityobject");
            // getOrDefault gives a new set for an entity seen for the first time. Putting it back
            // after the loop keeps it for later rows.
            Set<Long> customs = objAndCustoms.getOrDefault(entityObject, new HashSet<>(8));

            for (DynamicObject cus : customer) {
                // Customers are compared by the selected base data's primary key.
                long masterId = (Long) cus.getDynamicObject("fbasedataid").getPkValue();
                if (customs.contains(masterId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("个别认定页签相同计提对象下存在重复的客户，请检查修改后重试。",
                            "BadDebtAccrueEdit_16", "fi-ar-formplugin")));
                }
                customs.add(masterId);
            }
            objAndCustoms.put(entityObject, customs);
        }

        // 分组认定页签，同一组织下计提方案不可重复
        Map<Long, List<Long>> orgIdAndSchemeIdsMap = new HashMap<>(8);
        DynamicObjectCollection planEntries = (DynamicObjectCollection) this.getModel().getValue("planentry");
        // The same organization with the same plan twice throws, naming the one-based row of the
        // second occurrence. Example: a repeat in the third row reports row 3.
        if (planEntries != null && planEntries.size() > 0) {
            for (int i = 0; i < planEntries.size(); i++) {
                DynamicObject entry = (DynamicObject) planEntries.get(i);
                DynamicObject org = entry.getDynamicObject("p_org");
                DynamicObject scheme = entry.getDynamicObject("p_accrualscheme");
                if (org == null || scheme == null) {
                    LocaleString orgName = this.getModel().getProperty("p_org").getDisplayName();
                    LocaleString schemeName = this.getModel().getProperty("p_accrualscheme").getDisplayName();
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("分组认定页签存在必录字段为空，请填写以下字段：%1$s、%2$s。", "BadDebtAccrueEdit_8",
                                    "fi-ar-formplugin"),
                            orgName, schemeName));
                }

                Long orgId = org.getLong("id");
                Long schemeId = scheme.getLong("id");

                List<Long> schemeIds = orgIdAndSchemeIdsMap.get(orgId);
                if (schemeIds == null) {
                    schemeIds = new ArrayList<>(8);
                    schemeIds.add(schemeId);
                    orgIdAndSchemeIdsMap.put(orgId, schemeIds);
                } else {
                    if (schemeIds.contains(schemeId)) {
                        throw new KDBizException(
                                String.format(
                                        ResManager.loadKDString("分组认定页签第%s行，相同组织下存在重复的计提方案，请重新选择。",
                                                "BadDebtAccrueEdit_12", "fi-ar-formplugin"),
                                        i + 1));
                    }
                    schemeIds.add(schemeId);
                }
            }
        }

        DynamicObject aginggroup = (DynamicObject) this.getModel().getValue("aginggroup");
        DynamicObjectCollection accrualobject = (DynamicObjectCollection) this.getModel().getValue("accrualobject");
        DynamicObjectCollection agingEntries = (DynamicObjectCollection) this.getModel().getValue("agingentry");
        // aginggroup and accrualobject must be both filled or both empty; having only one of them
        // throws.
        if ((aginggroup != null && (accrualobject == null || accrualobject.size() == 0)) || (accrualobject != null
                && accrualobject.size() > 0 && aginggroup == null)) {
            LocaleString groupName = this.getModel().getProperty("aginggroup").getDisplayName();
            LocaleString objsName = this.getModel().getProperty("accrualobject").getDisplayName();
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "预期损失页签存在字段为空，无需预期损失请清空字段，检查以下字段：%1$s、%2$s。", "BadDebtAccrueEdit_9", "fi-ar-formplugin"),
                    groupName, objsName));
        }

        // Every aging row needs a percent that is neither blank nor zero.
        for (DynamicObject entry : agingEntries) {
            BigDecimal rate = entry.getBigDecimal("a_percent");
            if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                LocaleString percentName = this.getModel().getProperty("a_percent").getDisplayName();
                throw new KDBizException(String.format(
                        ResManager.loadKDString("预期损失页签存在必录字段为空，请填写以下字段：%s。", "BadDebtAccrueEdit_10", "fi-ar-formplugin"),
                        percentName));
            }
        }

    }

    /**
     * 修改并保存坏账计提状态
     *
     * @param orgId    组织id
     * @param periodId 期间id
     * @param isPeriod 是否期初
     */
    private void updateAccrualRecord(Long orgId, Long periodId, boolean isPeriod) {
        // Matches the accrual record by organization and period, and adds isperiod only for the
        // opening period. The record's status is then set to "1" and saved through the save
        // operation.
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and(new QFilter("period", QCP.equals, periodId));
        if (isPeriod) {
            filter.and(new QFilter("isperiod", QCP.equals, isPeriod));
        }
        // 修改状态
        DynamicObject accrualRecord =
                BusinessDataServiceHelper.loadSingle("ar_baddebtaccrue", "id,accrualstatus,accrualscheme",
                        filter.toArray());

        // 1:计提成功
        accrualRecord.set("accrualstatus", "1");
        OperationServiceHelper.executeOperate("save", "ar_baddebtaccrue",
                new DynamicObject[] {accrualRecord}, OperateOption.create());
    }

    /**
     * Returns null when the row has no customers, which lets the extended condition stand alone.
     * Otherwise it filters the row's bill entity on that entity's counterparty field, using
     * customer master ids. Example: master ids 11 and 12 on an ap_paidbill row give payee in (11,
     * 12).
     */
    private QFilter getIndividualFilter(int i) {
        // 计提对象客户不为空，增加个别认定过滤
        DynamicObjectCollection asstacts = (DynamicObjectCollection) this.getModel().getValue("e_customer", i);
        if (asstacts == null || asstacts.isEmpty()) {
            return null;
        }

        Set<Long> asstactIds = new HashSet<>(asstacts.size());
        for (DynamicObject asstact : asstacts) {
            DynamicObject fbasedataid = asstact.getDynamicObject("fbasedataid");
            // A customer entry without base data aborts the run instead of quietly narrowing the
            // filter.
            if (fbasedataid != null) {
                asstactIds.add(fbasedataid.getLong("masterid"));
            } else {
                throw new KDBizException(ResManager.loadKDString("客户查询为空，请检查。", "BadDebtAccrueEdit_5", "fi-ar-formplugin"));
            }
        }

        // 1）计提对象、客户有值的，依据本行表体的“计提对象”和“客户”过滤
        DynamicObject accrualObj = (DynamicObject) this.getModel().getValue("e_accrualobj", i);
        String asstactNameInSourceBill = this.getAsstactNameInSourceBill(accrualObj.getString("entityobject"));

        return new QFilter(asstactNameInSourceBill, QCP.in, asstactIds);
    }

    /**
     * 依据计提对象的实体获取客户对应的字段
     */
    private String getAsstactNameInSourceBill(String accrualObject) {
        // Defaults to asstact; only ap_paidbill and cas_paybill use a different counterparty
        // field.
        String result = "asstact";
        switch (accrualObject) {
            case "ap_paidbill":
                result = "payee";
                break;
            case "cas_paybill":
                result = "itempayee";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Turns the row's stored condition JSON into a QFilter on the row's entity. It returns null
     * when the JSON is null or empty, or when its filter condition is null. For ar_finarbill, the
     * condition is first checked against every organization's settlement model.
     */
    private QFilter getExtFilter(String entityObject, int entryCount, Map<Long, Object> settleModelMap,
                                 Map<Long, String> orgNameMap) {
        // 2）若附有扩展条件，则二者关系为“且”
        String conditionJson = (String) this.getModel().getValue("e_extfilter_tag", entryCount);
        if (conditionJson != null && !"".equals(conditionJson)) {
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            FilterCondition filterCondition = condition.getFilterCondition();

            // 当过滤条件的值为空，则filterCondition为空
            if (filterCondition == null) {
                return null;
            }

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityObject);
            // 计提对象为财务应收单时，扩展条件中的字段需与各组织的结算模型匹配
            if ("ar_finarbill".equals(entityObject)) {
                this.extFilterValidator(entityObject, dataEntityType, filterCondition, settleModelMap, orgNameMap,
                        entryCount);
            }
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
            filterBuilder.buildFilter(false);

            return filterBuilder.getQFilter();
        } else {
            return null;
        }
    }

    /**
     * Sorts each condition field by the entry its top-level property belongs to: entry sets
     * existMaterial, planentity sets existPlan, and unknown properties are skipped. An
     * organization whose ar_003 is "1" may not use plan fields, and any other organization may not
     * use entry fields. All offending organizations are named together in one exception that gives
     * the one-based row.
     */
    private void extFilterValidator(String entityObject, MainEntityType mainEntityType, FilterCondition filterCondition,
                                    Map<Long, Object> settleModelMap, Map<Long, String> orgNameMap, int entryCount) {
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        // 是否存在明细分录字段
        boolean existMaterial = false;
        // 是否存在收款计划字段
        boolean existPlan = false;
        if (EmptyUtils.isNotEmpty(filterRow)) {
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                // Looks up only the part before the first dot. Example: a field name "a.b" is
                // looked up as "a".
                String[] sp = fieldName.split("\\.");
                IDataEntityProperty property = mainEntityType.findProperty(sp[0]);
                if (property == null) {
                    continue;
                }
                String parentName = property.getParent().getName();
                if ("entry".equals(parentName)) {
                    existMaterial = true;
                } else if ("planentity".equals(parentName)) {
                    existPlan = true;
                }
            }
            List<String> errorOrgName = new ArrayList<>(8);
            // Example: a condition on an entry-level field flags every organization whose ar_003
            // value is not "1".
            for (Map.Entry<Long, Object> entry : settleModelMap.entrySet()) {
                Long key = entry.getKey();
                Object value = entry.getValue();
                boolean isMaterialSettle = "1".equals(value);
                if ((isMaterialSettle && existPlan) || (!isMaterialSettle && existMaterial)) {
                    errorOrgName.add(orgNameMap.get(key));
                }
            }
            if (!errorOrgName.isEmpty()) {
                String errorOrg = String.join("、", errorOrgName);
                throw new KDBizException(String.format(ResManager.loadKDString(
                                "个别认定第%1$s行，扩展条件中的字段与组织：%2$s的结算模型不匹配，请检查后重试。", "BadDebtAccrueEdit_18", "fi-ar-formplugin"),
                        (entryCount + 1), errorOrg));
            }
        }
    }

    /**
     * Opens the botp_condition form modally, passing the current formula, the entity number, the
     * head-only flag as a string, and the field tree. The close callback carries sourceCtrlKey
     * back as the action id that closedCallBack checks.
     */
    private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields, String treeNodes,
                                   String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
        showParameter.getCustomParams().put("treenodes", treeNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Maps each selected organization's id to its name for use in messages. It reads the same
     * multyorg rows as getOrgIds, but takes the id field rather than getPkValue.
     */
    private Map<Long, String> getOrgNameMap() {
        // 获取选了多组织的id与名称
        DynamicObjectCollection multyOrg = (DynamicObjectCollection) this.getModel().getValue("multyorg");
        Map<Long, String> orgNameMap = new HashMap<>(8);
        for (DynamicObject org : multyOrg) {
            DynamicObject data = org.getDynamicObject("fbasedataid");
            orgNameMap.put(data.getLong("id"), data.getString("name"));
        }
        return orgNameMap;
    }
}
