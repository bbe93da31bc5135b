/*
 * Runs the receivable invoice list form: it reacts to toolbar clicks, filter panel events, list
 * column creation and operation events. Through these it shows or hides buttons and columns,
 * narrows the rows shown, and opens follow-up forms, URLs or downloads. The list mode comes from
 * the form's invoiceType custom parameter and a config override. That mode feeds setFilter, the
 * pruning of columns and filter fields, and the parameters handed to opened bills. Operations
 * first pass beforeDoOperation, which can cancel them, and then afterDoOperation, which starts a
 * refresh, source-bill appointment, reissue or print prompt. Child forms and message boxes report
 * back through closedCallBack and confirmCallBack, matched by the action ids set when they were
 * opened; the page cache carries two one-shot flags between these events.
 */
package kd.fi.ar.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.invoice.InvoiceFacade;
import kd.fi.ar.business.invoice.InvoiceHelper;
import kd.fi.ar.business.invoice.InvoiceSourceAppointor;
import kd.fi.ar.business.piaozone.SnapshotAction;
import kd.fi.ar.formplugin.formservice.InvoiceBizService;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Description：发票单列表
 */
public class InvoiceList extends ArBaseList {

        
    /**
     * Key of the bill list control; every selection lookup in this class goes through it.
     */
    private static final String BILLLIST = "billlistap";
    /**
     * Custom-parameter key that holds the list mode; isOtrInvoice and isAllInvoice read "OTHER"
     * and "ALL" from it, and beforeShowBill writes the same values onto opened bills.
     */
    private static final String invoiceType = "invoiceType";
    private static final Log logger = LogFactory.getLog(InvoiceList.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (isOtrInvoice()) {
            // 隐藏有关发票字段
            getView().setVisible(Boolean.FALSE, "invoicestatus", "tbl_issue", "tblinvmanage");
        }
        OperationUtils.setListButtonUnvisibleByAppId("ar_invoice", getView());
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // Cancels the event after the base class has handled it, so a double-click does not go on
        // to its default handling.
        evt.setCancel(true);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        // Only three keys act here; "tblsendemail" and any unlisted key fall through with no
        // effect in this class.
        switch (key) {
            case "tblvieweleinv":
                viewEleInvoice();
                break;
            case "tbldownload":
                downloadPDF();
                break;
            case "tblsendemail":
                break;
            case "tblclose":// 发票关闭按钮
                // Nothing else in this class reacts to this key; the only work done is dropping
                // the cached configuration.
                ConfigCache.clear();// 清除缓存
                break;
            default:
                break;
        }
    }

    /**
     * 跳转到发票云
     */
    private void jumpInvoiceCloud() {
        // Reached only from afterDoOperation after a successful "invoicecloud" operation;
        // requireJustOneRow throws unless exactly one bill is selected, which stops the jump.
        ListSelectedRow selectedRow = this.requireJustOneRow();
        Object pk = selectedRow.getPrimaryKeyValue();
        // 获取sellertin
        DynamicObject invoice =
            BusinessDataServiceHelper.loadSingle(pk, "ar_invoice", "sellertin");
        String taxNo = invoice.getString("sellertin");
        InvoiceFacade invoiceFacade = BeanFactory.getBean(InvoiceFacade.class);
        String authCode = invoiceFacade.getAuthCode(taxNo);
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        // The URL is the configured domain plus a fixed path, with the auth code as its only query
        // parameter.
        String invoiceCloudUrl = domain + "/portal-web-h5/web/saler-manage/bill?auth_code=" + authCode;
        this.getView().openUrl(invoiceCloudUrl);
    }

    private ListSelectedRow requireJustOneRow() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 取单据id数组
        Set<Object> pks = new HashSet(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            pks.add(row.getPrimaryKeyValue());
        }
        if (pks.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "InvoiceList_0",
                "fi-ar-formplugin", new Object[0]));
        } else if (pks.size() != 1) {
            throw new KDBizException(
                ResManager.loadKDString("请选择一条数据。", "InvoiceList_21", "fi-ar-formplugin", new Object[0]));
        } else {
            // With one distinct key, any selected row has it, so the first row stands for the
            // whole selection.
            return selectedRows.get(0);
        }
    }

    /**
     * 返回选中的记录ID
     * 
     * @return
     */
    private Set<Long> requireRows() {
        // Returns the distinct selected ids as Long values, which needs every primary key to parse
        // as a number. The result has between 1 and 100 entries: no selection or 101 distinct ids
        // throws, while exactly 100 passes.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 取单据id数组
        Set<Long> pks = new HashSet(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            pks.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
        }
        if (pks.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "InvoiceList_0",
                "fi-ar-formplugin", new Object[0]));
        } else if (pks.size() > 100) {
            throw new KDBizException(
                ResManager.loadKDString("请选择少于100条数据。", "InvoiceList_27", "fi-ar-formplugin", new Object[0]));
        } else {
            return pks;
        }
    }

    /**
     * 下载pdf
     */
    private void downloadPDF() {
        // Needs exactly one selected bill; the fields loaded are the ones needed to decide on a
        // download, to request a snapshot and to store the URL that comes back.
        ListSelectedRow selectedRow = this.requireJustOneRow();
        Object pk = selectedRow.getPrimaryKeyValue();
        DynamicObject invDown = BusinessDataServiceHelper.loadSingle(pk, "ar_invoice",
            "billno,serialno,sellertin,elepreviewurl,pdfurl,isoffline,invoicetype");
        String invType = invDown.getString("invoicetype");
        // Refuses offline invoices and any type other than the four listed electronic types. For
        // example, an online invoice of type "GE" gets the error, and so does an offline "ELE"
        // one.
        if (invDown.getBoolean("isoffline") || !"ELE".equals(invType) && !"SE".equals(invType)
            && !"NOELETIC".equals(invType) && !"MAELETIC".equals(invType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("线下开票及纸票不支持下载。", "InvoiceList_19",
                "fi-ar-formplugin", new Object[0]));
        } else {
            String urlDown = invDown.getString("pdfurl");
            // A stored PDF URL is used directly, which avoids the remote snapshot call.
            if (StringUtils.isNotEmpty(urlDown)) {
                this.getView().download(urlDown);
            } else {
                SnapshotAction snapshotAction =
                    new SnapshotAction(invDown.getString("sellertin"), invDown.getString("serialno"));
                // Asks the invoice service for a snapshot keyed by seller tax number and serial
                // number; the reply is treated as a map with errcode, description and data
                // entries.
                Map<?, ?> shotMap = (Map<?, ?>)APIHelper.invokeAction(snapshotAction);
                // The three flags guard one another in turn: the map must be non-empty, errcode
                // must be present, and only an errcode equal to "0000" leads to the success
                // branch.
                boolean existMap = !ObjectUtils.isEmpty(shotMap);
                boolean existTarget = existMap ? shotMap.get("errcode") != null : false;
                boolean existValue = existTarget ? "0000".equals(shotMap.get("errcode")) : false;
                if (existValue) {
                    // The data entry holds a JSON string; it is parsed into a map and its pdfUrl
                    // entry is taken.
                    String shotData = shotMap.get("data").toString();
                    Map<?, ?> shotDataMap = (Map<?, ?>)JsonUtils.jsonToObj(shotData, Map.class);
                    String pdfURL = shotDataMap.get("pdfUrl").toString();
                    if (StringUtils.isNotEmpty(pdfURL)) {
                        // The fetched URL is saved on the invoice before downloading, so the next
                        // download of the same bill takes the stored-URL branch.
                        invDown.set("pdfurl", pdfURL);
                        DynamicObject[] urlToSave = new DynamicObject[] {invDown};
                        SaveServiceHelper.save(invDown.getDataEntityType(), urlToSave);
                        this.getView().download(pdfURL);
                    } else {
                        // An empty pdfUrl in a successful reply is reported as not yet issued.
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请开票后再进行查看。", "InvoiceList_2",
                                "fi-ar-formplugin", new Object[0]));
                    }
                } else if (shotMap.containsKey("errcode") || shotMap.containsKey("description")) {
                    this.getView()
                        .showErrorNotification(String.format(
                            ResManager.loadKDString("增值税发票 “%1$s” 下载发票失败。（%2$s : %3$s）", "InvoiceList_3",
                                "fi-ar-formplugin", new Object[0]),
                            invDown.get("billno"), shotMap.get("errcode"), shotMap.get("description")));
                }
            }
        }
    }

    /**
     * 查看电子发票
     */
    private void viewEleInvoice() {
        // Works on up to 100 selected bills and loads only what both viewing paths need.
        Set<Long> pks = this.requireRows();
        DynamicObject[] invViews = BusinessDataServiceHelper.load("ar_invoice",
            "billno,invoicecode,invoiceno,serialno,sellertin,elepreviewurl,invoicetype,isoffline", new QFilter[] {
                new QFilter("id", "in", pks)});
        // Collects the distinct seller tax numbers. The H5 path builds its auth code from a single
        // tax number, so a mixed selection is stopped here with an error.
        Set sellertInSet =
            Arrays.stream(invViews).map(t -> t.getString("sellertin")).collect(Collectors.toSet());
        if (sellertInSet.size() > 1) {
            String message =
                String.format(ResManager.loadKDString("查询到关联的开票单有多个不同的销方税号，请修改。", "InvoiceList_29",
                    "fi-ar-formplugin", new Object[0]));
            this.getView().showErrorNotification(message);
        } else {
            // Micro-service mode opens a platform list of issued invoices; otherwise an invoice
            // cloud page is opened in the browser.
            boolean isMicroService = InvoiceHelper.isMicroService();
            if (!isMicroService) {
                viewEleInvoiceH5(invViews);
            } else {
                viewEleInvoiceXh(invViews);
            }
        }
    }

    /**
     * 查看单据面板方式在线查阅电子发票
     * 
     * @param invViews
     */
    private void viewEleInvoiceH5(DynamicObject[] invViews) {
        // Keeps only online invoices that already have a serial number; offline ones and ones not
        // yet issued are skipped without a message.
        InvoiceFacade invoiceFacade = BeanFactory.getBean(InvoiceFacade.class);
        List<String> serialNums = new ArrayList<>();
        for (DynamicObject invView : invViews) {
            if (!invView.getBoolean("isoffline") && StringUtils.isNotEmpty(invView.getString("serialno"))) {
                serialNums.add(invView.getString("serialno"));
            }
        }
        // If none of the selected invoices qualifies, the user is told to issue first and no URL
        // is opened.
        if (serialNums.size() == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请开票后再进行查看。", "InvoiceList_2", "fi-ar-formplugin", new Object[0]));
            return;
        }
        // 获取uid组装url
        String taxNo = invViews[0].getString("sellertin");
        // The uid refers to the whole batch of serial numbers, so all qualifying invoices appear
        // on one page, which is opened with the auth code.
        String uid = invoiceFacade.getUid(taxNo, serialNums);
        String authCode = invoiceFacade.getAuthCode(taxNo);
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        String urlView = domain + "/portal-web-h5/web/saler-manage/invoices/show?invoices_uid=" + uid + "&auth_code="
            + authCode;
        this.getView().openUrl(urlView);
    }

    /**
     * 查看单据面板方式在线查阅电子发票
     * 
     * @param invViews
     */
    private void viewEleInvoiceXh(DynamicObject[] invViews) {
        // Builds code/number pairs for online invoices that have an invoice number; the code may
        // be empty, because only the number is checked.
        List<Pair<String, String>> invoiceCodeNoPair = new ArrayList<>();
        for (DynamicObject invView : invViews) {
            if (!invView.getBoolean("isoffline")) {
                String invoiceCode = invView.getString("invoicecode");
                String invoiceNo = invView.getString("invoiceno");
                if (StringUtils.isNotEmpty(invoiceNo)) {
                    invoiceCodeNoPair.add(Pair.of(invoiceCode, invoiceNo));
                }
            }
        }
        // A business service of another app maps the pairs to primary keys; those keys then become
        // the id filter of the list opened below.
        List<Long> responseIds = (List<Long>)DispatchServiceHelper.invokeBizService("imc", "sim",
            "IssuedInvoiceQueryServiceImpl", "queryInvoicePk", new Object[] {invoiceCodeNoPair});
        // The list opens as a modal lookup over sim_vatinvoice, showing only the returned ids.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("sim_vatinvoice");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        ListFilterParameter param = new ListFilterParameter();
        param.setFilter(new QFilter("id", "in", responseIds));
        parameter.setListFilterParameter(param);
        parameter.setLookUp(true);
        parameter.setShowTitle(true);
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }

    private void antiAppointSource() {
        // Uses the row that currently has focus rather than the whole selection, so only one
        // invoice is affected.
        BillList list = (BillList)this.getControl(BILLLIST);
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            String message =
                ResManager.loadKDString("请选择一行数据。 ", "InvoiceList_13", "fi-ar-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
        } else {
            // The cast needs the primary key to be a Long.
            Long invoiceId = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
            InvoiceSourceAppointor invoiceSourceAppointor = new InvoiceSourceAppointor();
            // Validation runs before the appointment is removed, and the success tip is shown only
            // after both calls return.
            invoiceSourceAppointor.antiAppointValidate(invoiceId);
            invoiceSourceAppointor.antiAppoint(invoiceId);
            String message =
                ResManager.loadKDString("取消指定源单成功。 ", "InvoiceList_14", "fi-ar-formplugin", new Object[0]);
            this.getView().showSuccessNotification(message);
        }
    }

    private void appointSource() {
        // The count check is by primary key, so several rows of one bill still count as a single
        // invoice.
        BillList list = (BillList)this.getControl(BILLLIST);
        ListSelectedRowCollection rows = list.getSelectedRows();
        if (rows == null) {
            String message =
                ResManager.loadKDString("请选择一行数据。 ", "InvoiceList_13", "fi-ar-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        } else if (rows.getPrimaryKeyValues().length > 1) {
            String message =
                ResManager.loadKDString("开票单不支持多单指定。 ", "InvoiceList_22", "fi-ar-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        // After the checks above, the first row identifies the single invoice.
        ListSelectedRow currentSelectedRowInfo = rows.get(0);
        if (currentSelectedRowInfo == null) {
            String message =
                ResManager.loadKDString("请选择一行数据。 ", "InvoiceList_13", "fi-ar-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
        } else {
            Object pk = currentSelectedRowInfo.getPrimaryKeyValue();
            InvoiceSourceAppointor invoiceSourceAppointor = new InvoiceSourceAppointor();
            // Loads only the fields the appointor declares it needs, and validates the invoice
            // with an empty source array before any source bill has been picked.
            List<String> invoiceRequiredFields = invoiceSourceAppointor.getInvoiceRequiredFields();
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice",
                String.join(",", invoiceRequiredFields), new QFilter[] {new QFilter("id", "=", pk)});
            invoiceSourceAppointor.appointValidate(invoice, new DynamicObject[0]);
            // The main org of the selected row is used as the org filter on candidate source
            // bills.
            long mainOrgId = currentSelectedRowInfo.getMainOrgId();
            // Opens the ar_finarbill list for picking source bills, filtered by getAssignFilter
            // and with row merging turned off.
            ListShowParameter lsp = ShowFormHelper.createShowListForm("ar_finarbill", true, 2);
            ListFilterParameter lfp = new ListFilterParameter();
            lfp.setFilter(this.getAssignFilter(mainOrgId, invoice));
            lsp.setCustomParam("ismergerows", false);
            lsp.setListFilterParameter(lfp);
            // The "appointsourcebill" callback sends the picked rows to appointSourceCallBack
            // through closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "appointsourcebill");
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    private QFilter getAssignFilter(long mainOrgId, DynamicObject invoice) {
        // Candidates must match the invoice's org, counterparty type, counterparty and currency,
        // besides the bill status value.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("org", "=", mainOrgId));
        filter.and(new QFilter("asstacttype", "=", invoice.getString("asstacttype")));
        filter.and(new QFilter("asstact", "=", invoice.getLong("asstact.id")));
        filter.and(new QFilter("currency", "=", invoice.getLong("currency.id")));
        // The sign of recamount decides the sign of uninvoicedamt required. For example, recamount
        // 500 requires uninvoicedamt > 0, while -200, and also exactly 0, take the else branch and
        // require uninvoicedamt < 0.
        BigDecimal recamount = invoice.getBigDecimal("recamount");
        if (recamount.compareTo(BigDecimal.ZERO) > 0) {// 蓝票只能选待开票">"
            filter.and(new QFilter("uninvoicedamt", ">", BigDecimal.ZERO));
        } else {// 红票只能选已开票"<"合计负值
            filter.and(new QFilter("uninvoicedamt", "<", BigDecimal.ZERO));
        }
        return filter;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Holds the org picked from the org filter's options; it decides whether the ar_001 check
        // below runs.
        String firstOrgId = null;
        // 隐藏过滤面板中的一些字段
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
        while (commonIterator.hasNext()) {
            CommonFilterColumn filterColumn = (CommonFilterColumn)commonIterator.next();
            String fieldName = filterColumn.getFieldName();
            List<ComboItem> items = filterColumn.getComboItems();
            // For an org filter with options, the login org is chosen if it is one of the options,
            // otherwise the first option. For example, options [101, 205] with login org 205 give
            // 205, and with login org 300 give 101.
            if (fieldName.startsWith("org") && items != null && items.size() > 0) {
                // 设置第一个组织
                String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                for (int i = 0; i < items.size(); i++) {
                    ComboItem item = items.get(i);
                    if (item.getValue().equals(loginOrg)) {
                        firstOrgId = loginOrg;
                        break;
                    }
                }
                if (firstOrgId == null) {
                    firstOrgId = items.get(0).getValue();
                }
            }
            // Only biztype and invoicetype columns that have options are considered for removal,
            // and only in other-invoice mode.
            if (!"biztype".equals(fieldName) && !"invoicetype".equals(fieldName)) {
                continue;
            }
            if (items == null || items.size() <= 0) {
                continue;
            }
            if (isOtrInvoice()) {
                // 其他发票， 不用设置单据类型
                commonIterator.remove();
            }
        }
        List<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
        while (schemeIterator.hasNext()) {
            SchemeFilterColumn filterColumn = (SchemeFilterColumn)schemeIterator.next();
            String fieldName = filterColumn.getFieldName();
            List<ComboItem> items = filterColumn.getComboItems();
            // Scheme columns follow the same rule, and also prune options when not in
            // other-invoice mode.
            if (!"biztype".equals(fieldName) && !"invoicetype".equals(fieldName)) {
                continue;
            }
            if (items == null || items.size() <= 0) {
                continue;
            }
            if (isOtrInvoice()) {
                schemeIterator.remove();
                continue;
            }
            // In the default mode, the OTHER option is removed so those invoices cannot be picked
            // from the scheme filter, which matches the row filter added in setFilter.
            if (!isAllInvoice()) {
                // 去除其他发票选项
                Iterator<ComboItem> typeIterator = items.iterator();
                while (typeIterator.hasNext()) {
                    ComboItem next = (ComboItem)typeIterator.next();
                    if ("OTHER".equals(next.getValue())) {
                        typeIterator.remove();
                    }
                }
            }
        }
        // 首个组织开启参数 ar_001 时隐藏按钮，仅初始化一次
        String arInvoiceFilterInit = getPageCache().get("arinvoicefilterinit");
        if (StringUtils.isNotEmpty(firstOrgId) && StringUtils.isEmpty(arInvoiceFilterInit)) {
            if (SystemParameterHelper.getParameterBoolean(Long.parseLong(firstOrgId), "ar_001")) {
                getView().setVisible(Boolean.FALSE, "tblpushap");
                getView().setVisible(Boolean.FALSE, "tblcancelconfirm");
                getPageCache().put("arinvoicefilterinit", "true");
            }
        }
        // In micro-service mode the invoice management button is always hidden.
        if (InvoiceHelper.isMicroService()) {
            getView().setVisible(Boolean.FALSE, "tblinvmanage");
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Custom filter values carry org ids as strings; empty-string entries are skipped before
        // parsing.
        List<Map<String, List<Object>>> customfilter =
            (List<Map<String, List<Object>>>)args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customfilter != null) {
            for (Map<String, List<Object>> filteritem : customfilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> values = filteritem.get("Value");
                if (fieldName.startsWith("org") && values != null && !values.isEmpty()) {
                    List<Long> orgIdList = new ArrayList(8);
                    for (Object value : values) {
                        if (!"".equals(value)) {
                            Long org = Long.valueOf(value.toString());
                            orgIdList.add(org);
                        }
                    }
                    // Called once for each org filter item. An item whose values were all empty
                    // strings passes an empty list, which setAutoArVisible replaces with the
                    // authorized orgs.
                    setAutoArVisible(orgIdList);
                }
            }
        }
        // Scheme filter values carry org names, so they are resolved to ids through bos_org before
        // the button visibility is decided.
        List<Map<String, List<Object>>> schemefilter =
            (List<Map<String, List<Object>>>)args.getSearchClickEvent().getFilterValues().get("schemefilter");
        if (schemefilter != null) {
            boolean queryAllOrg = true;
            for (Map<String, List<Object>> filteritem : schemefilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> values = filteritem.get("Value");
                if (fieldName.startsWith("org") && values != null && !values.isEmpty()) {
                    DynamicObjectCollection orgCol =
                        QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("name", "in", values)});
                    List<Long> orgIdList =
                        orgCol.stream().map(org -> org.getLong("id")).collect(Collectors.toList());
                    if (!ObjectUtils.isEmpty(orgIdList)) {
                        queryAllOrg = false;
                        setAutoArVisible(orgIdList);
                    }
                }
            }
            // When no org name resolved to an id, an empty list is passed so the decision uses
            // every authorized, initialized org.
            if (queryAllOrg) {
                setAutoArVisible(new ArrayList(1));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Action ids are those set when child forms were opened: a generic list operation, the
        // source-bill picker, and the confirm-invoiced list.
        if ("listoperation".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        } else if ("appointsourcebill".equals(e.getActionId())) {
            this.appointSourceCallBack(e);
        } else {
            if ("confirmInvoiced".equals(e.getActionId())) {
                // Null return data means the confirm list was closed without confirming, so there
                // is no message and no refresh.
                if (e.getReturnData() == null) {
                    return;
                }
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("确认已开票成功。", "InvoiceList_18",
                        "fi-ar-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void appointSourceCallBack(ClosedCallBackEvent e) {
        // Return data is the set of source rows picked in the ar_finarbill list; a null or empty
        // pick changes nothing.
        ListSelectedRowCollection selectedSourceRows = (ListSelectedRowCollection)e.getReturnData();
        if (selectedSourceRows != null && !selectedSourceRows.isEmpty()) {
            Long[] sourceBillIds = new Long[selectedSourceRows.size()];
            for (int i = 0; i < sourceBillIds.length; ++i) {
                // Each source key is cast to Long, so source primary keys must be Long values.
                sourceBillIds[i] = (Long)((ListSelectedRow)selectedSourceRows.get(i)).getPrimaryKeyValue();
            }
            BillList list = this.getControl(BILLLIST);
            ListSelectedRowCollection invoiceList = list.getSelectedRows();
            // The invoice is taken again from the list's current selection, which assumes the
            // selection has not changed since appointSource opened the picker.
            ListSelectedRow currentSelectedRowInfo = (ListSelectedRow)invoiceList.get(0);
            InvoiceSourceAppointor invoiceSourceAppointor = new InvoiceSourceAppointor();
            Long invoiceId = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
            invoiceSourceAppointor.appoint(invoiceId, sourceBillIds);
            String message =
                ResManager.loadKDString("发票指定源单成功。 ", "InvoiceList_15", "fi-ar-formplugin", new Object[0]);
            this.getView().showSuccessNotification(message);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        // The two button groups are complementary: the standard create buttons and the e-invoice
        // view button show only outside other-invoice mode, and tblnew4otr shows only inside it.
        view.setVisible(!this.isOtrInvoice(), "tblnew", "tblcreate", "tblvieweleinv");
        view.setVisible(this.isOtrInvoice(), "tblnew4otr"); // 其他发票的新增单据按钮
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Skipped when the list runs as the botp_trackerlist form, so tracking views show every
        // invoice type.
        if (!"botp_trackerlist".equals(this.getView().getFormShowParameter().getFormId())) {
            // 销售界面只显示非其他的， 采购界面只显示其他发票。
            List<QFilter> qFilters = e.getQFilters();
            // Other-invoice mode wins over all-invoice mode, and all-invoice mode adds no
            // invoicetype filter.
            if (this.isOtrInvoice()) {
                // 本入口， 只显示其他发票
                qFilters.add(new QFilter("invoicetype", "=", "OTHER"));
            } else if (!this.isAllInvoice()) {
                // 如果是AR的入口， 只显示非ot的发票。
                qFilters.add(new QFilter("invoicetype", "!=", "OTHER"));
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = (BillShowParameter)e.getParameter();
        // Opened bills are marked as already having permission.
        parameter.setHasRight(true);
        // Passes the list mode on to the opened bill. If both checks are true, for example with a
        // config override containing "ar" while the parameter is OTHER, the caption says other
        // invoice but ALL overwrites OTHER in the custom parameter.
        if (this.isOtrInvoice()) {
            e.getParameter()
                .setCaption(
                    ResManager.loadKDString("其他发票", "InvoiceList_7", "fi-ar-formplugin", new Object[0]));
            parameter.getCustomParams().put(invoiceType, "OTHER");
        }
        if (this.isAllInvoice()) {
            parameter.getCustomParams().put(invoiceType, "ALL");
        }
    }

    private boolean isOtrInvoice() {
        // A missing custom-parameter map or a missing key gives false; only the exact string
        // "OTHER" gives true.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return false;
        }
        Object target = customParams.get(invoiceType);
        if (target == null) {
            return false;
        }
        return "OTHER".equals(target);
    }

    private boolean isAllInvoice() {
        // 存在跳过配置。
        String ignore = StdConfig.get("ignoreInvoiceType");
        if (StringUtils.isNotEmpty(ignore)) {
            if (ignore.contains("ar")) {
                return true;
            }
        }
        // Without the override, only an exact "ALL" custom parameter turns the mode on.
        Object param = this.getView().getFormShowParameter().getCustomParam(invoiceType);
        return "ALL".equals(param);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // In other-invoice mode, the seven listed counterparty, org and amount columns are taken
        // out before the list is built.
        if (this.isOtrInvoice()) {
            // 隐藏AR相关字段。
            List<IListColumn> columns = args.getListColumns();
            Iterator<IListColumn> iterator = columns.iterator();
            while (iterator.hasNext()) {
                IListColumn iListColumn = (IListColumn)iterator.next();
                String key = iListColumn.getListFieldKey();
                if ("seller.name".equals(key) || "salesorg.name".equals(key) || "purorg.name".equals(key)
                    || "amount".equals(key) || "tax".equals(key) || "asstactname".equals(key)
                    || "buyer.name".equals(key)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The ignoreCheck flag is set only by the "opcheck" branch of confirmCallBack, right
        // before it re-invokes the operation; clearing it here means only that one run skips the
        // check.
        String ignoreCheck = getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(getView(), e, "SZJK-PRE-0057");// 正常操作, 进行拦截
        }
        AbstractOperate source = (AbstractOperate)e.getSource();
        String key = source.getOperateKey();
        // pushfinbill gets none of the key-specific checks below.
        if (!"pushfinbill".equals(key)) {
            // Each selected invoice is checked through its first entry row only. If that row has
            // quantity 0, the operation is cancelled at the first such bill, and later bills are
            // not checked.
            if ("invoicewriteoff".equals(key) || "applyabandon".equals(key)) {
                BillList apBillList = (BillList)this.getControl(BILLLIST);
                ListSelectedRowCollection billRows = apBillList.getSelectedRows();
                Set<Object> invoiceIds = new HashSet(1);
                for (int i = 0; i < billRows.size(); ++i) {
                    invoiceIds.add(billRows.get(i).getPrimaryKeyValue());
                }
                DynamicObject[] invoices =
                    BusinessDataServiceHelper.load("ar_invoice", "id,e_unitprice,e_quantity", new QFilter[] {
                        new QFilter("id", "in", invoiceIds)});
                // Invoices are mapped by id so each selected row can find its loaded bill.
                Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices)
                    .collect(Collectors.toMap((temp) -> temp.getLong("id"), temp -> temp));
                for (int i = 0; i < billRows.size(); ++i) {
                    Object keyValue = billRows.get(i).getPrimaryKeyValue();
                    DynamicObject invoice = (DynamicObject)invoiceMap.get(keyValue);
                    DynamicObjectCollection entry = (DynamicObjectCollection)invoice.get("entry");
                    DynamicObject entryRow = (DynamicObject)entry.get(0);
                    BigDecimal qty = entryRow.getBigDecimal("e_quantity");
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        e.setCancel(true);
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("开票单拆分后暂不支持此类操作。", "InvoiceList_17",
                                "fi-ar-formplugin", new Object[0]));
                        return;
                    }
                }
            } else if ("issueandprint".equals(key)) {
                BillList billList = (BillList)this.getControl(BILLLIST);
                ListSelectedRowCollection billRows = billList.getSelectedRows();
                Object[] keys = billRows.getPrimaryKeyValues();
                QFilter[] filters =
                    new QFilter[] {new QFilter("id", "in", keys)};
                DynamicObject[] invoices =
                    BusinessDataServiceHelper.load("ar_invoice", "invoicetype", filters);
                // Collects the distinct invoice types of the selection. For example, {GE, SP} has
                // size 2 and is cancelled, while {ELE} passes the first check but is cancelled by
                // the second.
                Set<String> typeSet = new HashSet(5);
                for (DynamicObject invoice : invoices) {
                    typeSet.add(invoice.getString("invoicetype"));
                }
                if (typeSet.size() != 1) {// 只能选相同类型发票
                    e.setCancel(true);
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择相同发票类型的单据。", "InvoiceList_23",
                            "fi-ar-formplugin", new Object[0]));
                    return;
                }
                // Issue-and-print accepts only a selection whose single type is GE or SP.
                if (!typeSet.contains(InvoiceType.GE.getValue()) && !typeSet.contains(InvoiceType.SP.getValue())) {
                    e.setCancel(true);
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("单据的发票打印只支持增值税普通发票，增值税专用发票。", "InvoiceList_24",
                                "fi-ar-formplugin", new Object[0]));
                    return;
                }
            } else if ("syncdata".equals(key)) {
                // syncdata refreshes the list before it runs, and afterDoOperation refreshes it
                // again afterwards.
                this.getView().invokeOperation("refresh");
            } else {
                if ("copy".equals(key)) {
                    BillList list = (BillList)this.getView().getControl(BILLLIST);
                    ListSelectedRowCollection selectedRows = list.getSelectedRows();
                    if (selectedRows != null) {
                        // Only the first selected bill is checked before a copy.
                        Object[] pks = selectedRows.getPrimaryKeyValues();
                        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pks[0], "ar_invoice");
                        boolean isPriceTotal = obj.getBoolean("isincludetax");
                        DynamicObjectCollection detailEntries = obj.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : detailEntries) {
                            String discountType = entry.getString("e_discountmode");
                            BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
                            // Blocks the copy when prices include tax and an entry uses PERCENT
                            // mode with a rate equal to 100; compareTo also matches 100.00. The
                            // first such entry cancels the copy and stops the loop.
                            if (isPriceTotal && "PERCENT".equals(discountType) && (new BigDecimal("100")).compareTo(discountRate) == 0) {
                                this.getView()
                                    .showErrorNotification(
                                        ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改。", "InvoiceList_28",
                                            "fi-ar-formplugin", new Object[0]));
                                e.setCancel(true);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // These keys only need the list reloaded so that changed status columns show.
        switch (key) {
            case "issue":
            case "invoicewriteoff":
            case "applyabandon":
            case "syncdata":
            case "cancelinvoiced":
            case "confirmabandon":
            case "submitcloud":
            case "cancelabandon":
                this.getView().invokeOperation("refresh");
                break;
            case "confirmissuevalidate":
                // 只有正式单据才可确认已开
                OperationResult operationResult = e.getOperationResult();
                // The confirm list opens only when at least one bill passed, and the operation's
                // own message is suppressed in favour of that list.
                if (!operationResult.getSuccessPkIds().isEmpty()) {
                    operationResult.setShowMessage(false);
                    this.showConfirmInvoicedList(this.getView(), this.getPluginName());
                }
                break;
            case "invoicecloud":
                // Each follow-up below runs only when the operation itself succeeded.
                if (e.getOperationResult().isSuccess()) {
                    jumpInvoiceCloud();
                }
                break;
            case "appointsrc":
                // 指定源单
                if (e.getOperationResult().isSuccess()) {
                    this.appointSource();
                }
                break;
            case "antiappointsrc":
                // 取消指定源单
                if (e.getOperationResult().isSuccess()) {
                    this.antiAppointSource();
                }
                break;
            case "reissue":
                if (e.getOperationResult().isSuccess()) {
                    // 重开操作
                    this.reissue();
                }
                break;
            case "issueandprint":
                if (e.getOperationResult().isSuccess()) {
                    // 增加提示
                    this.getView().showConfirm(ResManager.loadKDString("开票成功，是否继续打印？", "InvoiceList_25",
                        "fi-ar-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("printoption"));
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        // isOK is true only for a Yes result.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "printoption")) {
            if (isOK) {
                // Printing is optional, but the refresh below runs either way so the issued status
                // shows.
                this.getView().invokeOperation("applyprint");
            }
            // 刷新下列表
            this.getView().invokeOperation("refresh");
        } else if (Objects.equals(callBackID, "opcheck")) {
            if (isOK) {
                // The operation key travels in the message box's custom value.
                String operateKey = e.getCustomVaule();
                //跳过校验
                getPageCache().put("ignoreCheck", "true");
                getView().invokeOperation(operateKey);
                //操作日志记录
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // Logs the first bill number as the bill number and all numbers as JSON in the
                // description; with no selection the bill number passed is null.
                Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();
                LogUtil.addOpLog("ar_invoice",billNos.length>0?billNos[0]:null,operateKey,"billnos："+ JSONObject.toJSONString(billNos)+"execute non-standard operations："+operateKey,true);
            }
        }
    }

    /**
     * 重开
     */
    private void reissue() {
        // Needs exactly one selected bill; the full invoice is loaded so the service can build the
        // reissue form's parameters from it.
        ListSelectedRow selectedRow = this.requireJustOneRow();
        Object pk = selectedRow.getPrimaryKeyValue();
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(pk, "ar_invoice");
        InvoiceBizService service = new InvoiceBizService();
        BillShowParameter parameter = service.reissue(invoice);
        this.getView().showForm(parameter);
    }

    /**
     * 通过查询"成功发票"， 决定是否流转至发票状态确认单。
     * 
     * @param view
     * @param pluginName
     */
    private void showConfirmInvoicedList(IFormView view, String pluginName) {
        // Reached after confirmissuevalidate has at least one success; the selection is re-read
        // from the list control, not from the operation result.
        BillList list = (BillList)this.getControl(BILLLIST);
        ListSelectedRowCollection rows = list.getSelectedRows();
        if (rows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "InvoiceList_0",
                "fi-ar-formplugin", new Object[0]));
        } else {
            List<Object> ids = new ArrayList();
            for (ListSelectedRow row : rows) {
                Object id = row.getPrimaryKeyValue();
                ids.add(id);
            }
            // Keeps only the selected bills whose billstatus is "C" and whose invoicestatus is
            // "0".
            List<Object> successfulIds =
                QueryServiceHelper.queryPrimaryKeys("ar_invoice",
                    new QFilter[] {new QFilter("id", "in", ids), new QFilter("billstatus", "=", "C"),
                        new QFilter("invoicestatus", "=", "0")},
                    "", -1);
            // If no bill matches, no form opens and nothing is shown.
            if (successfulIds.size() == 0) {
                return;
            } else {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("ar_invoice_showlist");
                // The matching ids are passed to ar_invoice_showlist, and the "confirmInvoiced"
                // callback makes closedCallBack report success and refresh once the user confirms.
                fsp.setCustomParam("successfulIds", successfulIds);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "confirmInvoiced");
                fsp.setCloseCallBack(closeCallBack);
                view.showForm(fsp);
            }
        }
    }

    /**
     * 根据组织参数 ar_001 设置按钮可见性
     *
     * @param orgIdList
     */
    private void setAutoArVisible(List<Long> orgIdList) {
        // orgIdList根据权限计算或者根据查询条件过滤
        if (ObjectUtils.isEmpty(orgIdList)) {
            // 获取有权限且初始化的组织
            orgIdList = OrgHelper.getAuthorizedInitializedOrgIds(
                "ar_invoice",
                "47150e89000000ac", true);
        }
        // An empty or null list has been replaced by the orgs that are authorized and initialized
        // for ar_invoice, so the decision always covers some org set.
        logger.info("InvoiceList setAutoArVisible orgIdList " + orgIdList);
        // Reads the ar_001 parameter for every org in one batch call, giving a map from org id to
        // its value.
        Map<Long, Object> enableOrgParam = kd.fi.arapcommon.helper.SystemParameterHelper.batchGetAppParameter(
            true,
            orgIdList,
            "ar_001");
        logger.info("InvoiceList setAutoArVisible enableOrgParam " + SerializationUtils.toJsonString(enableOrgParam));
        // Collects the distinct non-null values, so the set holds at most true and false.
        Set<Boolean> orgParamSet = new HashSet(2);
        for (Map.Entry<Long, Object> entry : enableOrgParam.entrySet()) {
            Object param = entry.getValue();
            if (param != null) {
                orgParamSet.add((Boolean)param);
            }
        }
        logger.info("InvoiceList setAutoArVisible orgParamSet " + orgParamSet);
        // The push button shows when any org has ar_001 false, and is hidden otherwise. For
        // example, {1: true, 2: false} shows it, {1: true} hides it, and an empty or all-null map
        // also hides it.
        if (orgParamSet.contains(false)) {
            getView().setVisible(Boolean.TRUE, "tblpushap");
        } else {
            getView().setVisible(Boolean.FALSE, "tblpushap");
        }
    }
}
