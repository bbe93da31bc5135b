/*
 * Backs a receivables manual-verification query form. The query button collapses the query panel,
 * clears the three entry grids and rebuilds a customer tree. Clicking a customer node refills the
 * main-bill and auxiliary-bill grids from sales outbound lines or revenue confirmation lines
 * ("ar_revcfmbill"). The selected verify relation decides, for each side, which entity and which
 * sign of unverified quantity is read, and the customer lookups that build the tree use the same
 * pairing. Every filter reads org, currency, date range, materials, core bill number and the
 * present flag from the form model, while the page cache key "node" remembers the last clicked
 * customer so a new query refocuses it.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.util.DateUtils;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.ManualVerifyPluginHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * @Description 手工核销查询界面插件
 **/
public class ManualVerifyPlugin4Query extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Registers the query button, the toolbar items and this plugin itself as the tree node
     * listener, so clicks on "treeviewap" arrive in treeNodeClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnquery"});
        this.addItemClickListeners(new String[]{"toolbarap"});
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * The refresh item does no querying of its own; it calls click() on the query button so a
     * refresh goes the same way as a manual query. Other item keys are ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_refresh":
                Button btnQuery = (Button) getControl("btnquery");
                btnQuery.click();
                break;
        }

    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // The key is lower-cased before matching, so a control keyed in another letter case still
        // reaches btnQueryClick.
        String key = control.getKey().toLowerCase();
        switch(key){
            case "btnquery":
                this.btnQueryClick();
                break;
        }

    }

    /**
     * Loads both grids for one customer node. The root "customer" node has no parent id, so
     * clicking it leaves the grids as they are. For a child node, its id (a customer master id set
     * in loadTreeView) is cached as "node" for the next rebuild, then both grids are filled.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (evt.getParentNodeId() == null || "".equals(evt.getParentNodeId())) {
            return;
        }
        String nodeId = evt.getNodeId().toString();
        this.getPageCache().put("node",nodeId);
        // All three entries are cleared, but only "mainbill" and "asstbill" are refilled below, so
        // "entryentity" stays empty after a node change.
        this.getModel().deleteEntryData("mainbill");
        this.getModel().deleteEntryData("asstbill");
        this.getModel().deleteEntryData("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Both setters are built and their rows created between beginInit and endInit, and the
        // grids are redrawn only once afterwards by updateView.
        model.beginInit();
        TableValueSetter mainVS = this.getMainVS(nodeId);
        TableValueSetter asstVS = this.getAsstVS(nodeId);
        model.batchCreateNewEntryRow("mainbill", mainVS);
        model.batchCreateNewEntryRow("asstbill", asstVS);
        model.endInit();
        this.getView().updateView("mainbill");
        this.getView().updateView("asstbill");
    }

    /**
     * @Description 构造主单据的tableValueSetter
     **/
    private TableValueSetter getMainVS(String nodeId) {
        String verifyRelation = (String) this.getModel().getValue("verifyrelation");
        TableValueSetter mainVS = ManualVerifyPluginHelper.getMainBillSetter();

        //应收结算出库 and 销售自身核销：正数出库单
        if (VerifyRelationEnum.ARSALOUT.getValue().equals(verifyRelation) || VerifyRelationEnum.SALSELF.getValue().equals(verifyRelation)) {
            DataSet imPurDS = this.getImSalBills(nodeId, true);
            this.processImPurVS(mainVS,imPurDS);
        }//应收结算退货：负数出库单
        else if (VerifyRelationEnum.ARSALRETURN.getValue().equals(verifyRelation)) {
            DataSet imPurDS = this.getImSalBills(nodeId, false);
            this.processImPurVS(mainVS,imPurDS);
        }
        //其他核销关系：正数财务单据
        else {
            DataSet apFinDS = this.getArFinBills(nodeId, true);
            this.processArFinVS(mainVS,apFinDS);
        }

        return mainVS;
    }

    /**
     * @Description 构造辅助单据的tableValueSetter
     **/
    private TableValueSetter getAsstVS(String nodeId) {
        String verifyRelation = (String) this.getModel().getValue("verifyrelation");
        TableValueSetter asstVS = ManualVerifyPluginHelper.getAsstBillSetter();

        //应收结算退货 and 应收自身核销：负数财务单据
        if (VerifyRelationEnum.ARSALRETURN.getValue().equals(verifyRelation) || VerifyRelationEnum.ARFINSELF.getValue().equals(verifyRelation)) {
            DataSet apFinDS = this.getArFinBills(nodeId, false);
            this.processArFinVS(asstVS,apFinDS);
        }//应收结算出库：正数财务单据
        else if (VerifyRelationEnum.ARSALOUT.getValue().equals(verifyRelation)) {
            DataSet apFinDS = this.getArFinBills(nodeId, true);
            this.processArFinVS(asstVS,apFinDS);
        }
        //其他核销关系：负数出库单
        else {
            DataSet imPurDS = this.getImSalBills(nodeId, false);
            this.processImPurVS(asstVS,imPurDS);
        }
        return asstVS;
    }
    /**
     * @Description 根据节点获取表体应收单分录数据
     **/
    private DataSet getArFinBills(String nodeId, boolean positive) {
        QFilter apFinFilter = this.getArFinFilter(nodeId, positive);

        //校验查询的数量
        this.checkMaxCount("ar_revcfmbill", apFinFilter.toArray());

        String selector = "id,billno,bizdate,currency,quotation,exchangerate,basecurrency,entry.id,"
                + "entry.e_material,entry.e_actunitprice,"
                + "entry.e_material.modelnum,entry.e_measureunit,"
                + "entry.e_material.baseunit,entry.e_materialversion,"
                + "entry.e_corebillno,entry.e_assistantattr,"
                + "entry.e_unitcoefficient,entry.e_unverifyqty,"
                + "entry.e_unverifyamt,entry.configuredcode,"
                + "entry.tracknumber";
        // With no node, only the header id and contact fields are selected, which the row
        // processing below does not read.
        if(nodeId == null) {
            selector = "id,asstacttype,asstact";
        }
        DataSet finDataSet = QueryServiceHelper.queryDataSet("manual_queryfin", "ar_revcfmbill", selector, apFinFilter.toArray(), "billno,bizdate,entry.e_material", this.getQueryEntryCount());
        return finDataSet;
    }

    /**
     * @Description 根据节点获取表体销售结算出库单分录数据
     **/
    private DataSet getImSalBills(String nodeId, boolean positive) {
        QFilter purFilter = this.getSalFinFilter(nodeId, positive);
        List<String> invBillnos = new ArrayList(2);
        invBillnos.add("211");
        invBillnos.add("2111");
        purFilter.and("invscheme.number", "not in", invBillnos);

        // 校验查询的数量
        this.checkMaxCount("im_saloutbill", purFilter.toArray());

        String selector = "id,billno,biztime,settlecurrency,quotation,exchangerate,currency,billentry.id,billentry.material.id,billentry.material.masterid,billentry.material.masterid.modelnum,billentry.qty,billentry.amount,billentry.mainbillnumber,billentry.unit,billentry.baseunit,billentry.baseqty,billentry.unverifyqty,billentry.actualprice,billentry.mversion,billentry.auxpty,billentry.configuredcode,billentry.tracknumber";

        String orderBy = "billno,biztime,billentry.material";
        DataSet finDataSet = QueryServiceHelper.queryDataSet("manual_querypur", "im_saloutbill", selector, purFilter.toArray(), orderBy, this.getQueryEntryCount());
        QFilter mulUnitFilter = new QFilter("converttype", "=", "1");
        // The conversion query has no filter on material and no row limit; it reads every
        // converttype "1" row and leaves the matching to the join.
        DataSet multUnitDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "getmultimeasureunit", "bd_multimeasureunit", "materialid.id,measureunitid.id,denominator,numerator", new QFilter[]{mulUnitFilter}, (String)null);
        DataSet dataSet = finDataSet.join(multUnitDataSet, JoinType.LEFT).on("billentry.material.masterid", "materialid.id").on("billentry.unit", "measureunitid.id")
                .select(new String[]{"id","billno","biztime","settlecurrency","quotation","exchangerate","currency","billentry.id","billentry.mainbillnumber","billentry.material.masterid","billentry.material.masterid.modelnum","billentry.qty","billentry.amount","billentry.unit","billentry.baseunit","billentry.baseqty","billentry.unverifyqty","billentry.actualprice","billentry.mversion","billentry.auxpty","billentry.configuredcode","billentry.tracknumber"}, new String[]{"1.0*numerator/denominator unitrate"})
                .finish();
        finDataSet = dataSet;
        return finDataSet;
    }

    /**
     * Lists outbound bills for tree building with the customer condition omitted, loading only id
     * and customer, ordered by customer, and capped at 10000 bills. No count check is made here.
     */
    private DynamicObject[] getImSalBills4Customer(boolean positive) {
        QFilter purFilter = this.getSalFinFilter(null, positive);
        String selector = "id,customer";
        String orderBy = "customer";
        DynamicObject[] bills;
        bills = BusinessDataServiceHelper.load("im_saloutbill", selector, purFilter.toArray(), orderBy,10000);
        return bills;
    }

    /**
     * Same purpose for revenue confirmation bills, loading only id and the contact type and
     * contact, ordered by contact and capped at 10000 bills.
     */
    private DynamicObject[] getArFinBills4Customer(boolean positive) {
        QFilter arFinFilter = this.getArFinFilter(null, positive);
        String selector = "id,asstacttype,asstact";
        DynamicObject[] bills = BusinessDataServiceHelper.load("ar_revcfmbill", selector, arFinFilter.toArray(), "asstact", 10000);
        return bills;
    }

    /**
     * @Description 处理出库单的dataset
     **/
    private void processImPurVS(TableValueSetter vs, DataSet dataSet) {
        if (dataSet.hasNext()) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                BigDecimal unverifyQuantity = row.getBigDecimal("billentry.unverifyqty");
                BigDecimal convertrate = row.getBigDecimal("unitrate");
                if (convertrate == null) {
                    convertrate = BigDecimal.ONE;
                }

                BigDecimal price = row.getBigDecimal("billentry.actualprice");
                vs.addRow(row.getLong("id"), row.getLong("billentry.id"), row.get("billno")
                        , row.getString("billentry.mainbillnumber"), row.get("biztime"), row.get("settlecurrency")
                        , row.get("quotation"), row.get("exchangerate"), row.get("currency")
                        , row.get("billentry.material.masterid"), row.get("billentry.mversion")
                        , row.get("billentry.material.masterid.modelnum"), row.get("billentry.auxpty")
                        , row.get("billentry.configuredcode"),row.get("billentry.tracknumber")
                        , row.get("billentry.unit"), convertrate
                        , row.get("billentry.baseunit"), price
                        , unverifyQuantity, unverifyQuantity, unverifyQuantity.multiply(convertrate)
                        , price.multiply(unverifyQuantity), price.multiply(unverifyQuantity));
            }
        }

    }

    /**
     * @Description 处理财务单据的dataset
     **/
    private void processArFinVS(TableValueSetter vs,DataSet dataSet) {
        if (dataSet.hasNext()) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                BigDecimal unverifyQuantity = row.getBigDecimal("entry.e_unverifyqty");
                BigDecimal convertrate = row.getBigDecimal("entry.e_unitcoefficient");
                vs.addRow(row.getLong("id"), row.getLong("entry.id")
                        , row.get("billno")
                        , row.getString("entry.e_corebillno")
                        , row.get("bizdate"), row.get("currency")
                        , row.get("quotation"), row.get("exchangerate")
                        , row.get("basecurrency")
                        , row.get("entry.e_material")
                        , row.get("entry.e_materialversion")
                        , row.getString("entry.e_material.modelnum"), row.get("entry.e_assistantattr")
                        , row.get("entry.configuredcode"),row.get("entry.tracknumber")
                        , row.get("entry.e_measureunit"), convertrate, row.get("entry.e_material.baseunit")
                        , row.get("entry.e_actunitprice"), unverifyQuantity
                        , unverifyQuantity, unverifyQuantity.multiply(convertrate)
                        , row.get("entry.e_unverifyamt"), row.get("entry.e_unverifyamt"));
            }
        }

    }

    /**
     * Conditions: the form's org, a bill type among VerifyServiceHelper's verify bill types,
     * status "C", an optional currency, verify status unverify or partverify, an optional
     * customer, the bizdate range, and line-level sign, material, core bill number and present
     * flag. The org field must be filled, since its primary key is read without a null check.
     */
    protected QFilter getArFinFilter(String asstactId, boolean positive) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter filter = (new QFilter("org", "=", org.getPkValue()));

        filter.and(new QFilter("billtype.number", "in", VerifyServiceHelper.getVerifyBillTypeNum()));
        filter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency != null) {
            filter.and(new QFilter("currency", "=", currency.getPkValue()));
        }

        filter.and(new QFilter("verifystatus", "in", new String[]{"unverify", "partverify"}));
        if (asstactId != null) {
            // The node id is parsed as a long, so a non-numeric id throws NumberFormatException.
            // The result of BaseDataHelper.getBaseDataIds for "bd_customer" bounds asstact.
            filter.and(new QFilter("asstact", "in", BaseDataHelper.getBaseDataIds("bd_customer", Long.parseLong(asstactId))));
        }
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        filter.and(new QFilter("bizdate", ">=", startDate));
        // The end date goes through DateUtils.getDataFormat before the inclusive comparison; the
        // start date is compared as it is.
        filter.and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));

        // Positive means unverified qty above zero, and negative means below zero, so lines with
        // zero unverified quantity appear on neither side.
        if (positive) {
            filter.and(new QFilter("entry.e_unverifyqty", ">", 0));
        } else {
            filter.and(new QFilter("entry.e_unverifyqty", "<", 0));
        }

        // A non-null but empty material collection does not filter by material; it only requires
        // the line's material id to be above zero.
        if (this.getModel().getValue("material") != null) {
            DynamicObjectCollection materialColl = (DynamicObjectCollection) this.getModel().getValue("material");
            if (materialColl.size() > 0) {
                filter.and(new QFilter("entry.e_material", "in", ArApHelper.getIdList4MultiBase(materialColl)));
            } else {
                filter.and(new QFilter("entry.e_material", ">", 0));
            }
        }

        String coreBill = (String) this.getModel().getValue("corebillid");
        // Blank or whitespace-only input adds no core bill condition; otherwise the untrimmed text
        // is matched with "like".
        if (coreBill != null && !"".equals(coreBill.trim())) {
            filter.and(new QFilter("entry.e_corebillno", "like", coreBill));
        }

        // Exactly one present state is always selected, so present and non-present lines are never
        // listed together. The field is unboxed, so it must not be null.
        boolean verifyPresent = (Boolean) this.getModel().getValue("verifypresent");
        if (verifyPresent) {
            filter.and(new QFilter("entry.e_ispresent", "=", Boolean.TRUE));
        } else {
            filter.and(new QFilter("entry.e_ispresent", "=", Boolean.FALSE));
        }

        return filter;
    }

    /**
     * @Description 销售出库财务记录的基础过滤条件
     **/
    protected QFilter getSalFinFilter(String asstactId, boolean positive) {
        QFilter filter = (new QFilter("billstatus", "=", "C"));
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        QFilter materialFilter;
        if (currency != null) {
            filter.and(new QFilter("settlecurrency", "=", currency.getPkValue()));
        }

        if (asstactId != null) {
            String verifyQuery = StdConfig.get("newManualVerify4Query");
            if ("true".equals(verifyQuery)) {
                filter.and(new QFilter("billentry.settlecustomer", "in", BaseDataHelper.getBaseDataIds("bd_customer", Long.parseLong(asstactId))));
            } else {
                filter.and(new QFilter("customer", "in", BaseDataHelper.getBaseDataIds("bd_customer", Long.parseLong(asstactId))));
            }
        }
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        filter.and(new QFilter("biztime", ">=", startDate));
        filter.and(new QFilter("biztime", "<=", DateUtils.getDataFormat(endDate, false)));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        filter.and(new QFilter("billentry.entrysettleorg", "=", org.getPkValue()));
        // The form's material selections are mapped to their master ids, and the
        // "bd_materialinventoryinfo" records with those master ids become the allowed line
        // materials. If none are found, the "in" list is empty.
        if (this.getModel().getValue("material") != null) {
            DynamicObjectCollection materialColl = (DynamicObjectCollection) this.getModel().getValue("material");
            if (materialColl.size() > 0) {
                List<Long> masterIds = new ArrayList(materialColl.size());
                Iterator iter = materialColl.iterator();
                while(iter.hasNext()) {
                    DynamicObject obj = (DynamicObject)iter.next();
                    masterIds.add(obj.getDynamicObject("fbasedataid").getLong("masterid"));
                }
                materialFilter = new QFilter("masterid", "in", masterIds);

                Map<Object, DynamicObject> materialInbentoryMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "id",new QFilter[]{materialFilter});

                List<Long> materialInbentoryIds = new ArrayList(materialInbentoryMap.size());
                for (Map.Entry<Object,DynamicObject> keySet : materialInbentoryMap.entrySet()) {
                    DynamicObject obj = keySet.getValue();
                    materialInbentoryIds.add(obj.getLong("id"));
                }
                filter.and(new QFilter("billentry.material", "in", materialInbentoryIds));
            } else {
                filter.and(new QFilter("billentry.material", ">", 0));
            }
        }

        if (positive) {
            filter.and(new QFilter("billentry.unverifyqty", ">", 0));
        } else {
            filter.and(new QFilter("billentry.unverifyqty", "<", 0));
        }

        String coreBill = (String) this.getModel().getValue("corebillid");
        if (coreBill != null && !"".equals(coreBill.trim())) {
            filter.and(new QFilter("billentry.mainbillnumber", "like", coreBill));
        }

        boolean verifyPresent = (Boolean) this.getModel().getValue("verifypresent");
        if (verifyPresent) {
            filter.and(new QFilter("billentry.ispresent", "=", Boolean.TRUE));
        } else {
            filter.and(new QFilter("billentry.ispresent", "=", Boolean.FALSE));
        }

        // Lines flagged as logistics bills are always excluded.
        filter.and("billentry.logisticsbill", "=", Boolean.FALSE);

        // 非VMI业务域的非虚单，或者虚单
        materialFilter = new QFilter("biztype.domain", "<>", "6");
        QFilter virtualBillFilter = new QFilter("isvirtualbill", "=", Boolean.TRUE);
        QFilter isnotvirtualBillFilter = new QFilter("isvirtualbill", "=", Boolean.FALSE);
        QFilter vmiFilter = materialFilter.and(isnotvirtualBillFilter);
        // The or-group is anded as one unit, so every earlier condition still applies to virtual
        // bills as well.
        filter.and(vmiFilter.or(virtualBillFilter));

        return filter;
    }

    /**
     * @Description 查询按钮点击事件
     **/
    private void btnQueryClick() {
        Container queryPanel = (Container) this.getControl("querypanel");
        queryPanel.setCollapse(true);
        this.getModel().deleteEntryData("mainbill");
        this.getModel().deleteEntryData("asstbill");
        this.getModel().deleteEntryData("entryentity");
        // 查询出结果之后将toolbarpanel和contentpanel设置为可见
        this.getView().setVisible(Boolean.TRUE, new String[]{"toolbarpanel", "contentpanel"});
        this.loadTreeView();
    }

    /**
     * Builds a root "customer" node with a localized label. The children are either the customers
     * selected on the form or, when none are selected, the union of customers found by both sides'
     * bill lookups. Focus goes to the child whose id equals the cached "node", or to the first
     * child, and that node is clicked so the grids load. With no customers, no node is clicked and
     * the grids stay empty.
     */
    private void loadTreeView() {
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        treeView.deleteAllNodes();
        TreeNode root = new TreeNode(null, "customer", ResManager.loadKDString("客户", "ManualVerifyPlugin4Query_0", "fi-ar-formplugin", new Object[0]));
        List<TreeNode> childs = new ArrayList();
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand("customer");
        DynamicObjectCollection customerColl = (DynamicObjectCollection) this.getModel().getValue("customer");
        if (customerColl != null && customerColl.size() > 0) {
            Iterator iter = customerColl.iterator();

            while(iter.hasNext()) {
                DynamicObject customer = (DynamicObject)iter.next();
                // The child id is the customer's master id, the same key the bill lookups use, and
                // treeNodeClick parses it as a long for the customer filter.
                childs.add(new TreeNode("customer", customer.getDynamicObject("fbasedataid").getString("masterid"), customer.getDynamicObject("fbasedataid").getLocaleString("name").toString()));
            }
        } else {
            Map<String, String> mainMap = this.getMainCustomerMap();
            Map<String, String> asstMap = this.getAsstCustomerMap();
            Iterator asstIter = asstMap.entrySet().iterator();

            while(asstIter.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry)asstIter.next();
                // Merging by master id collapses customers that appear on both sides; on
                // duplicates, the auxiliary-side name overwrites the main-side name. HashMap
                // iteration gives no fixed child order.
                mainMap.put(entry.getKey(), entry.getValue());
            }

            mainMap.entrySet().forEach((customerEntry) -> {
                childs.add(new TreeNode("customer", customerEntry.getKey(), customerEntry.getValue()));
            });
        }

        root.addChildren(childs);
        TreeNode focusNode;
        if (childs.size() > 0) {
            focusNode = (TreeNode)childs.get(0);
            if (this.getPageCache().get("node") != null) {
                String nodeId = this.getPageCache().get("node");
                Iterator childIter = childs.iterator();

                while(childIter.hasNext()) {
                    TreeNode child = (TreeNode)childIter.next();
                    if (nodeId.equals(child.getId())) {
                        focusNode = child;
                        break;
                    }
                }
            }

            treeView.focusNode(focusNode);
            // The parent id "customer" is non-empty, so the guard at the top of treeNodeClick lets
            // this programmatic click through.
            treeView.treeNodeClick("customer", focusNode.getId());
        }

    }

    /**
     * @Description 主单据的客户
     **/
    private Map<String,String> getMainCustomerMap() {
        Map<String, String> mainMap = new HashMap();
        String verifyRelation = (String) this.getModel().getValue("verifyrelation");
        DynamicObject[] bills = null;
        String fieldName = null;
        if (!VerifyRelationEnum.ARSALOUT.getValue().equals(verifyRelation) && !VerifyRelationEnum.SALSELF.getValue().equals(verifyRelation)) {
            if (VerifyRelationEnum.ARSALRETURN.getValue().equals(verifyRelation)) {
                bills = this.getImSalBills4Customer(false);
                fieldName = "customer";
            } else {
                bills = this.getArFinBills4Customer(true);
                fieldName = "asstact";
            }
        } else {
            bills = this.getImSalBills4Customer(true);
            fieldName = "customer";
        }

        if (bills != null && bills.length > 0) {
            for (DynamicObject bill : bills) {
                DynamicObject asstact = bill.getDynamicObject(fieldName);
                if (asstact != null) {
                    mainMap.put(asstact.getString("masterid"), asstact.getString("name"));
                }
            }
        }

        return mainMap;
    }

    /**
     * 辅助单据的客户
     */
    private Map<String,String> getAsstCustomerMap() {
        Map<String, String> asstMap = new HashMap();
        String verifyRelation = (String) this.getModel().getValue("verifyrelation");
        DynamicObject[] bills = null;
        String fieldName = null;
        if (!VerifyRelationEnum.ARSALRETURN.getValue().equals(verifyRelation) && !VerifyRelationEnum.ARFINSELF.getValue().equals(verifyRelation)) {
            if (VerifyRelationEnum.ARSALOUT.getValue().equals(verifyRelation)) {
                bills = this.getArFinBills4Customer(true);
                fieldName = "asstact";
            } else {
                bills = this.getImSalBills4Customer(false);
                fieldName = "customer";
            }
        } else {
            bills = this.getArFinBills4Customer(false);
            fieldName = "asstact";
        }

        if (bills != null && bills.length > 0) {
            for (DynamicObject bill : bills) {
                DynamicObject asstact = bill.getDynamicObject(fieldName);
                if (asstact != null) {
                    asstMap.put(asstact.getString("masterid"), asstact.getString("name"));
                }
            }
        }

        return asstMap;
    }

    /**
     * Counts the rows matching the filter and throws ManaulSettleQueryException when the count is
     * above the cap; the entity display name and the cap fill the message placeholders. A count
     * equal to the cap is allowed, and the same cap limits the later query.
     */
    private void checkMaxCount(String entityKey, QFilter[] filter) {
        int totalCnt = QueryServiceHelper.queryDataSet("checkMaxCount", entityKey, "id", filter, (String)null).count("id", false);
        int queryEntryCount = this.getQueryEntryCount();
        if (totalCnt > queryEntryCount) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
            ErrorCode ec = new ErrorCode("MANUALVERIFY_QUERY", ResManager.loadKDString("[%1$s]查询的单据分录数量超过了设置的最大值%2$s。", "ManualVerifyPlugin4Query_1", "fi-ar-formplugin", new Object[0]));
            throw new ManaulSettleQueryException(ec, new Object[]{dataEntityType.getDisplayName(), queryEntryCount});
        }
    }

    /**
     * The default is 50000, replaced by the StdConfig value "queryEntryCount" when that is
     * non-empty; a non-numeric value throws NumberFormatException. It is re-read on each call.
     */
    private int getQueryEntryCount() {
        int queryEntryCount = 50000;
        String queryEntryCountConfig = StdConfig.get("queryEntryCount");
        if (!ObjectUtils.isEmpty(queryEntryCountConfig)) {
            queryEntryCount = Integer.parseInt(queryEntryCountConfig);
        }

        return queryEntryCount;
    }
}
