/*
 * Dynamic form plugin for editing one accrual rule. When new data is created it seeds the rate
 * entry from the aging record passed in the "accrualaging" custom parameter. If a "number"
 * parameter is also present, it restores the rest of an existing rule from the show parameters.
 * Changes to the accrual entity object rebuild the filter grid and the date-field combo, and
 * changes to the offset type rebuild the offset entry. On btnok, confirmValidator throws on bad
 * input; otherwise returnDataToParentAndClose packs the model, the serialized filter condition and
 * both entries into a map returned to the parent view.
 */
package kd.fi.ar.formplugin.baddebtnew;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.DateProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.formula.excel.FormulaException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.AccrualRateRow;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 规则计提 动态表单插件
 */
public class AccrualRuleEdit extends AbstractBasePlugIn {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click below reacts to no other control.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        createNewModel();
    }

    /**
     * Without the "accrualaging" parameter the form stays empty. "number" is checked only after
     * the rate rows exist, because setViewByParam writes rates into those rows.
     */
    private void createNewModel(){
        // 根据账龄分析计提规则带入默认行
        Long accrualagingId = (Long) this.getView().getFormShowParameter().getCustomParam("accrualaging");
        if (accrualagingId == null){
            return;
        }

        // 获取账龄分析分录
        DynamicObject accrualaging = BusinessDataServiceHelper.loadSingleFromCache("ar_accrualaging", new QFilter[]{new QFilter("id", "=", accrualagingId)});
        DynamicObjectCollection accrualagingentry =  accrualaging.getDynamicObjectCollection("entry");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 拼装分录默认值
        TableValueSetter vs = new TableValueSetter(new String[]{"e_section", "e_isdaymore", "e_startday", "e_endday", "e_accrualrate"});
        // Each aging entry row becomes one rate row with its section, day-more flag and day range
        // copied, and a rate of 0. For example, an aging record with three sections gives three
        // rows at rate 0.
        for(DynamicObject entryrow : accrualagingentry) {
            String section = entryrow.getString("e_section");
            boolean daymore = entryrow.getBoolean("e_isdaymore");
            int startdays = entryrow.getInt("e_startday");
            int enddays = entryrow.getInt("e_endday");
            vs.addRow(new Object[]{section, daymore, startdays, enddays, 0});
        }

        // All rows are created in one batch call instead of one createNewEntryRow per row.
        model.batchCreateNewEntryRow("entry", vs);

        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        if (number != null) {
            setViewByParam();
        }

    }

    /**
     * Restores a rule being edited from the show parameters: number, name, offset, aging start
     * date field, rates, accrual entity object, filter condition and offset entries.
     */
    private void setViewByParam(){
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        String name = (String) this.getView().getFormShowParameter().getCustomParam("name");
        String offset = (String) this.getView().getFormShowParameter().getCustomParam("offset");
        String offsetvo = (String) this.getView().getFormShowParameter().getCustomParam("offsetvo");
        Long accrualobjId = (Long) this.getView().getFormShowParameter().getCustomParam("accrualentityobj");
        String agingstartdatefield = (String) this.getView().getFormShowParameter().getCustomParam("agingstartdatefield");
        // The accrual entity object is loaded by id; its "entityobject" value names the entity
        // that drives the date combo and the filter grid.
        DynamicObject accrualEntityObj = BusinessDataServiceHelper.loadSingleFromCache(accrualobjId, "ar_accrualentityobj");
        String entityName = accrualEntityObj.getString("entityobject");

        // Each element is turned back into an AccrualRateRow by parsing String.valueOf(element) as
        // JSON, so its string form must be the JSON of that class. Its rate is written to the row
        // whose index equals its seq value.
        List<AccrualRateRow> accrualRates = (List<AccrualRateRow>) this.getView().getFormShowParameter().getCustomParam("accrualRates");//获取计提比率数据并设置

        this.getModel().setValue("number",number);
        this.getModel().setValue("name",name);
        this.getModel().setValue("offset", offset); // 抵消规则
        // The combo items are filled before the stored field is assigned, so the saved value has a
        // matching item. Passing false includes entry-level date fields as well as header ones.
        setContrastFieldValues(entityName,true,"agingstartdatefield", false);
        this.getModel().setValue("agingstartdatefield",agingstartdatefield);//为账龄起始日期参照字段赋值

        if(accrualRates != null) {
            for (int i = 0; i < accrualRates.size(); i++) {
                AccrualRateRow accrualRateRow = JSONObject.parseObject(String.valueOf(accrualRates.get(i)), AccrualRateRow.class);
                this.getModel().setValue("e_accrualrate", accrualRateRow.getAccrualrate(), accrualRateRow.getSeq());
            }
        }

        this.getModel().setValue("accrualentityobj", accrualEntityObj);
        // The filter grid is rebuilt for the entity first and then given the stored condition. The
        // offset entries are restored last.
        setFilterGrid(entityName, conditonJson);
        setAccrualOffset(offset, offsetvo);
    }

    /**
     * Builds combo items for a field selector from the properties of entityKey. A property is kept
     * only if it has a display name, belongs directly to that entity rather than to one of its
     * entries, and has a non-empty alias. The caption is "display(name)" and the value is the
     * property name; for example, display "Amount" with name "amount" shows as "Amount(amount)".
     * distinct() drops items that are equal as ComboItem objects.
     */
    private void setFieldList(String entityKey, String field){
        List<IDataEntityProperty> properties = EntityMetadataUtils.getProperties(entityKey);
        List<ComboItem> items = new ArrayList<>(properties.size());
        for (IDataEntityProperty prop : properties) {
            LocaleString displayName = prop.getDisplayName();
            if (displayName != null
                    && !EmptyUtils.isEmpty(prop.getParent())
                    && entityKey.equals(prop.getParent().getName())){
                String alias = prop.getAlias();
                if (EmptyUtils.isEmpty(alias)) {
                    continue;
                }
                LocaleString dis = new LocaleString(displayName.getLocaleValue() + "(" + prop.getName()+")");
                items.add(new ComboItem(dis, prop.getName()));
            }
        }
        ComboEdit edit = getControl(field);
        edit.setComboItems(items.stream().distinct().collect(Collectors.toList()));

    }

    // 计提对象或抵消规则变化时，刷新相关控件
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // The old value is read from the first change so that an emptied accrual object can be put
        // back below.
        Object oldValue = changeData[0].getOldValue();
        if ("accrualentityobj".equals(key)) {
            // 获取计提对象
            DynamicObject accrualentityobj = (DynamicObject) this.getModel().getValue("accrualentityobj");
            if (accrualentityobj == null){
                this.getView().showErrorNotification(ResManager.loadKDString("计提对象不能为空。","AccrualRuleEdit_0","fi-ar-formplugin", new Object[0]));
                // Clearing the accrual object is rejected by restoring the previous value after
                // the error notice.
                this.getModel().setValue("accrualentityobj", oldValue);
                return;
            }
            String entityName = accrualentityobj.getString("entityobject");
            // A new entity clears the old filter rows and rebinds the grid. The date combo is
            // rebuilt from main-entity fields only (true), unlike setViewByParam, which passes
            // false.
            setFilterGridBasic(entityName);
            this.getView().updateView("filtergrid");
            setContrastFieldValues(entityName,true,"agingstartdatefield",true);
        } else if("offset".equals(key)){
            // 抵消规则
            // 先删除之前所有抵消分录
            this.getModel().deleteEntryData("offsetentry");
            String offset = (String)this.getModel().getValue("offset");
            if ("nooffset".equals(offset)) {
                this.getView().setEnable(Boolean.FALSE, "offsetentry");
            } else {
                this.getView().setEnable(Boolean.TRUE, "offsetentry");
                // One blank row is added. Received-bill and recbill field combos are always
                // filled. The offset-bill combo uses ar_revcfmbill for recoffsetrev and ar_busbill
                // for recoffsetbus; any other type leaves that combo as it was.
                this.getModel().createNewEntryRow("offsetentry");
                String offsetfield = (String) this.getModel().getValue("offset");
                setFieldList("ar_receivedbill", "o_receivedfield");
                setFieldList("cas_recbill", "o_recbillfield");
                if ("recoffsetrev".equals(offsetfield)) {
                    setFieldList("ar_revcfmbill", "o_offsetbillfield");
                } else if ("recoffsetbus".equals(offsetfield)) {
                    setFieldList("ar_busbill", "o_offsetbillfield");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // A validation failure throws here, so returnDataToParentAndClose is not reached and
            // the form stays open.
            confirmValidator();
            returnDataToParentAndClose();
        }
    }

    /**
     * Three checks run in order, and each throws KDBizException on the first failure. Unless the
     * offset type is nooffset, at least one offset row must exist. The number must not appear in
     * the "numbers" parameter. Every rate row must have a non-empty rate.
     */
    private void confirmValidator(){
        // 校验是否进行抵消规则设置
        String offset = (String)this.getModel().getValue("offset");
        if (!"nooffset".equals(offset)) {
            int offsetentryCount = this.getModel().getEntryRowCount("offsetentry");
            if (offsetentryCount < 1) {
                throw new KDBizException(ResManager.loadKDString("请录入抵消规则分录。","AccrualRuleEdit_5","fi-ar-formplugin", new Object[0]));
            }
        }

        // The caller must supply the "numbers" list of numbers already used in the parent's
        // accrual information.
        List<String> numbers = (List)this.getView().getFormShowParameter().getCustomParam("numbers");

        String number = (String)this.getModel().getValue("number");
        if (numbers.contains(number)){
            throw new KDBizException(String.format(ResManager.loadKDString("计提信息中编码“%s”已存在。", "AccrualRuleEdit_1", "fi-ar-formplugin", new Object[0]), number));
        }

        int entryCount = this.getModel().getEntryRowCount("entry");
        for (int i =0;i < entryCount;i++){
            BigDecimal accrualrate = (BigDecimal)this.getModel().getValue("e_accrualrate",i);
            if (EmptyUtils.isEmpty(accrualrate)){
                throw new KDBizException(ResManager.loadKDString("请补充计提比率。","AccrualRuleEdit_4","fi-ar-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 返回编辑页面的内容到上一页面
     */

    public void returnDataToParentAndClose() {

        // Collects the form into a map with the keys number, name, offset, agingstartdatefield,
        // entityobject (the accrual object id), exprission, rate and offsetvo, then returns it to
        // the parent view.
        Map<String, Object> data = new HashMap<>(8);
        String number = (String) this.getModel().getValue("number");
        String name = (String) this.getModel().getValue("name");
        String offset = (String) this.getModel().getValue("offset");
        String agingstartdatefield = (String) this.getModel().getValue("agingstartdatefield");
        DynamicObject accrualentityobj = (DynamicObject) this.getModel().getValue("accrualentityobj");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        DynamicObjectCollection offsetEntrys = this.getModel().getEntryEntity("offsetentry");
        String entityName = accrualentityobj.getString("entityobject");
        Long accrualentityobjtId = accrualentityobj.getLong("id");

        // One CRCondition object is used both as a CRFormula, to hold the readable text, and as a
        // CRCondition, to hold the grid's filter condition.
        CRFormula crFormula = new CRCondition();
        CRCondition conditionObj = (CRCondition) crFormula;
        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        conditionObj.setFilterCondition(filterGridState.getFilterCondition());
        // If building the text fails, an error notice shows the cause's message when there is one,
        // and the method returns before anything is sent back or the form is closed.
        try {
            String tranExpr = tranFormula(conditionObj, entityName);
            crFormula.setExprTran(tranExpr);
        } catch (FormulaException exp) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s","AccrualRuleEdit_2","fi-ar-formplugin", new Object[0]), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return;
        } catch (Exception exp) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s","AccrualRuleEdit_2","fi-ar-formplugin", new Object[0]), exp.getMessage()));
            return;
        }

        // The condition is serialized after its text is set, and setFilterGridValue later reads
        // this JSON back when the rule is edited again.
        String exprission = SerializationUtils.toJsonString(conditionObj);
        data.put("number", number);
        data.put("name", name);
        data.put("offset", offset);
        data.put("agingstartdatefield",agingstartdatefield);
        data.put("entityobject",accrualentityobjtId);
        data.put("exprission",exprission);
        List<AccrualRateRow> accrualRates = new ArrayList<>(2);
        List<AccrualOffsetVo> accrualOffsetVos = new ArrayList<>(2);
        for (DynamicObject entry:entrys){
            String section = entry.getString("e_section");
            boolean isDayMore = entry.getBoolean("e_isdaymore");
            int startDay = entry.getInt("e_startday");
            int endDay = entry.getInt("e_endday");
            int entrySeq =  entry.getInt("seq");
            BigDecimal accrualRate = entry.getBigDecimal("e_accrualrate");
            // The row's seq is stored with its rate, and setViewByParam uses it as the row index
            // when restoring rates.
            AccrualRateRow accrualRateRow = new AccrualRateRow(entrySeq,section,isDayMore,startDay,endDay,accrualRate,0);
            accrualRates.add(accrualRateRow);

        }
        for (DynamicObject offsetEntry : offsetEntrys) {
            String receivedField = offsetEntry.getString("o_receivedfield");
            String recBillField = offsetEntry.getString("o_recbillfield");
            String matchRelation = offsetEntry.getString("o_matchrelation");
            String offsetBillField = offsetEntry.getString("o_offsetbillfield");
            boolean isNullMatch = offsetEntry.getBoolean("o_isnullmatch");
            AccrualOffsetVo accrualOffsetVo = new AccrualOffsetVo(receivedField,recBillField,matchRelation,offsetBillField,isNullMatch);
            accrualOffsetVos.add(accrualOffsetVo);
        }
        data.put("rate",accrualRates);
        data.put("offsetvo",accrualOffsetVos);
        // Data is handed to the parent before the form closes.
        this.getView().returnDataToParent(data);
        this.getView().close();

    }

    /**
     * 构建高级过滤条件为字符串
     *
     * @param formulaObj CRFormula
     * @param entityNumber 实体编码
     * @return 过滤条件描述
     */
    public String tranFormula(CRFormula formulaObj, String entityNumber){
        String tranExpr = "";
        if (StringUtils.isBlank(entityNumber)) {
            return tranExpr;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 高级过滤
        FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            // 拼接过滤条件描述
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList<>(2);
            if (StringUtils.isNotBlank(scripts[1])) {
                descs.add(scripts[1]);
            }
            if (StringUtils.isNotBlank(tranExpr)) {
                descs.add(tranExpr);
            }
            tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString("且","AccrualRuleEdit_3","fi-ar-formplugin", new Object[0]));
        }
        return tranExpr;
    }

    /**
     * 实体属性下拉
     * @param entityName 实体标识
     * @param inFieldProp true:将该实体关联的所有日期字段全部带入; false:日期字段和普通字段全部带入。
     * @param field 字段
     */
    private void setContrastFieldValues(String entityName , boolean inFieldProp, String field, boolean isOnlyMainEntityField) {

        // 实体关联的日期字段全部带入
        List<ComboItem> items = new ArrayList<>(10);
        // isOnlyMainEntityField is passed to getFilterFields to limit the candidates to header
        // fields; each item shows the filter caption and stores the field name.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);

        List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType, isOnlyMainEntityField);
        if (inFieldProp) {
            for (FilterField filterField : filterFields) {
                IDataEntityProperty fieldProp = filterField.getFieldProp();
                // Only date properties become items in this branch. Both callers in this file pass
                // true.
                if (fieldProp instanceof DateProp) {
                    LocaleString caption = filterField.getCaption();
                    ComboItem item = new ComboItem(caption, filterField.getFieldName());
                    items.add(item);
                }
            }
        } else {
            for (FilterField filterField : filterFields) {
                LocaleString caption = filterField.getCaption();
                ComboItem item = new ComboItem(caption, filterField.getFieldName());
                items.add(item);

            }
        }
        ComboEdit fieldCombo = (ComboEdit)this.getControl(field);
        fieldCombo.setComboItems(items);
    }

    /**
     * 基础筛选面板设置
     */
    private void setFilterGridBasic(String entityName) {

        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        // The old entity's filter rows are cleared before the entity number changes, so conditions
        // on fields of the previous entity do not carry over.
        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        filterGrid.setEntityNumber(entityName);

    }

    /**
     * 设置筛选面板值
     */

    private void setFilterGridValue(String conditionJson) {
        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        // conditionJson must be the CRCondition JSON produced as "exprission" by
        // returnDataToParentAndClose.
        CRCondition conditionObj = (CRCondition)SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        FilterCondition filterCondition = conditionObj.getFilterCondition();
        filterGrid.SetValue(filterCondition);

    }

    /**
     * Order matters: the grid is bound to the entity and refreshed before the stored condition is
     * set on it.
     */
    private void setFilterGrid(String entityName, String conditionJson) {

        this.setFilterGridBasic(entityName);
        this.getView().updateView("filtergrid");
        this.setFilterGridValue(conditionJson);
    }

    /**
     * 设置抵消分录
     */
    private void setAccrualOffset(String offset, String offsetvo) {
        // 设置下拉框
        setFieldList("ar_receivedbill", "o_receivedfield");
        setFieldList("cas_recbill", "o_recbillfield");
        if ("recoffsetrev".equals(offset)) {
            setFieldList("ar_revcfmbill", "o_offsetbillfield");
        } else if ("recoffsetbus".equals(offset)){
            setFieldList("ar_busbill", "o_offsetbillfield");
        }

        this.getModel().setValue("offset", offset); // 抵消事项

        // offsetvo must be a JSON list of AccrualOffsetVo; each element creates one new offset row
        // and fills its five columns.
        List<AccrualOffsetVo> accrualOffsetVos = SerializationUtils.fromJsonStringToList(offsetvo, AccrualOffsetVo.class);
        for (AccrualOffsetVo accrualOffsetVo : accrualOffsetVos) {
            int newrow = this.getModel().createNewEntryRow("offsetentry");
            this.getModel().setValue("o_receivedfield", accrualOffsetVo.getReceivedfield(), newrow);
            this.getModel().setValue("o_recbillfield", accrualOffsetVo.getRecbillfield(), newrow);
            this.getModel().setValue("o_matchrelation", accrualOffsetVo.getMatchrelation(), newrow);
            this.getModel().setValue("o_offsetbillfield", accrualOffsetVo.getOffsetbillfield(), newrow);
            this.getModel().setValue("o_isnullmatch", accrualOffsetVo.isNullmatch(), newrow);
        }
    }
}
