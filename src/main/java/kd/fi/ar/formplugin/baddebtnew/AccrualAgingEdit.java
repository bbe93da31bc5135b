/*
 * Keeps an accrual aging bracket grid consistent while it is edited, then checks it before saving.
 * The grid's rows are measured in days (group basis "0") or in years (group basis "1"). Header
 * changes to group type, basis or days per year reset or recompute the rows. Row edits enforce
 * continuity: each row starts at the previous end day + 1, and end years rise row by row. Each row
 * edit also rebuilds the row's section label. Before the save and new-row operations, the form
 * model is validated; afterwards a new row's start day is seeded and a successful save triggers a
 * refresh.
 */
package kd.fi.ar.formplugin.baddebtnew;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.arapcommon.util.EmptyUtils;

public class AccrualAgingEdit extends AbstractBasePlugIn {

    /**
     * Routes each change by property name. The first entry of the change set supplies the new
     * value, the old value and, for grid fields, the row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Group type is a comma-separated multi-select value. If the value lacks "1", the basis
        // becomes years ("1"); otherwise it becomes days ("0"). For example, "1,2" gives "0" and
        // "2,3" gives "1".
        if ("grouptype".equals(key)) {
            String grouptype = (String) getModel().getValue("grouptype");
            if (EmptyUtils.isNotEmpty(grouptype)) {
                getView().setEnable(Boolean.TRUE, "entry");
                String[] grouptypes = grouptype.split(",");
                if (!Arrays.stream(grouptypes).collect(Collectors.toSet()).contains("1")) {
                    getModel().setValue("groupbasis", "1");
                }else{
                    getModel().setValue("groupbasis","0");
                }
            } else {
                // With no group type, the grid is disabled and the header falls back to default
                // with no basis and one day per year.
                getModel().setValue("isdefault", Boolean.TRUE);
                getModel().setValue("groupbasis", "");
                getModel().setValue("daysofyear", 1);
                getView().setEnable(Boolean.FALSE, "entry");
            }
        } else if ("groupbasis".equals(key)) {
            // Switching basis drops all rows, because day bounds and year bounds cannot be
            // converted into each other. Years then count 365 days each, and days count as 1.
            if ("1".equals(newValue)) {
                getModel().deleteEntryData("entry");
                getModel().setValue("daysofyear", 365);
            }
            if ("0".equals(newValue)) {
                getModel().deleteEntryData("entry");
                getModel().setValue("daysofyear",  1);
            }
        } else if("daysofyear".equals(key)){
            // Recomputes every row's end day as days per year times end year, for example 365 × 3
            // = 1095. A value of zero leaves the existing end days as they are.
            int days = (int) newValue;
            if (days != 0) {
                int entryCount = getModel().getEntryRowCount("entry");
                if (entryCount > 0) {
                    for (int i = 0; i < entryCount; i++) {
                        int endYear = (int) getModel().getValue("e_endyear",i);
                        getModel().setValue("e_endday", days * endYear, i);
                    }
                }
            }
        }else {
            // Any other property is a grid field. A row index of -1 means the change is not tied
            // to a row, so nothing is checked.
            int currentIndex = changeData[0].getRowIndex();
            if (currentIndex == -1) {
                return;
            }
            // These row values are read once before the switch. Later setValue calls inside a case
            // do not refresh them.
            boolean isdaymore = (boolean) getModel().getValue("e_isdaymore", currentIndex);
            int startday = (int) getModel().getValue("e_startday", currentIndex);
            int endday = (int) getModel().getValue("e_endday", currentIndex);
            int endYear = (int) getModel().getValue("e_endyear", currentIndex);
            int daysOfYear = (int) getModel().getValue("daysofyear");
            String groupBasis = (String) getModel().getValue("groupbasis");
            int entryCount = getModel().getEntryRowCount("entry");
            switch (key) {
                // 天以上开关
                case "e_isdaymore":
                    // Only the last row may be open-ended, so turning the switch on elsewhere is
                    // reverted. The end day is then cleared because an open-ended bracket has no
                    // upper bound.
                    if (isdaymore) {
                        if(entryCount!=currentIndex+1){
                            this.getView().showErrorNotification(ResManager.loadKDString("打开天以上开关的行必须是最后一行。", "AccrualAgingEdit_0", "fi-ar-formplugin", new Object[0]));
                            getModel().setValue("e_isdaymore", false, currentIndex);
                            break;
                        }
                        getModel().setValue("e_endday", 0, currentIndex);
                        boolean groupBasisNotNull = (groupBasis != null && !"".equals(groupBasis));
                        // With the year basis, the first row cannot be open-ended because there is
                        // no previous end year to start from.
                        if(groupBasisNotNull && currentIndex == 0 && "1".equals(groupBasis)){
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("分组依据=年，第一行禁止打开天以上开关。",
                                            "AccrualAgingEdit_12", "fi-ar-formplugin", new Object[0]));
                            getModel().setValue("e_isdaymore", false, currentIndex);
                            break;
                        }
                        // The label becomes "N天以上" from the start day. With the year basis, this
                        // row's end year is zeroed and the label becomes "M年以上" from the previous
                        // row's end year.
                        if(startday != 0 && groupBasisNotNull){
                            String section = ResManager.loadKDString("%s天以上", "AccrualAgingEdit_5", "fi-ar-formplugin", new Object[]{startday});
                            if("1".equals(groupBasis)){
                                getModel().setValue("e_endyear", 0, currentIndex);
                                int lastEndYear = (int) getModel().getValue("e_endyear", currentIndex -1);
                                section = ResManager.loadKDString("%s年以上", "AccrualAgingEdit_8", "fi-ar-formplugin", new Object[]{lastEndYear});
                            }
                            getModel().setValue("e_section", section, currentIndex);
                        } else {
                            if (endday != 0) {
                                getModel().setValue("e_section", "", currentIndex);
                            }
                        }
                    } else {
                        // Turning the switch off rebuilds a closed label when an end day and a
                        // basis exist. For years, row 0 gives "0-N年" and later rows give "previous
                        // end year-this end year年", for example "1-3年".
                        if (endday != 0 && groupBasis != null && !"".equals(groupBasis)) {
                            String section = String.format(ResManager.loadKDString("%1$s-%2$s天", "AccrualAgingEdit_6", "fi-ar-formplugin", new Object[0]), startday, endday);
                            //if is not daymore,and groupBasis is 1, then section is between lastEndYear and endyear.
                            if ("1".equals(groupBasis)) {
                                if(currentIndex==0){
                                    section = ResManager.loadKDString("0-%s年", "AccrualAgingEdit_9", "fi-ar-formplugin", new Object[]{endYear});
                                }else{
                                    int startYear = (int)getModel().getValue("e_endyear", currentIndex-1);
                                    section = String.format(ResManager.loadKDString("%1$s-%2$s年", "AccrualAgingEdit_3", "fi-ar-formplugin", new Object[0]), startYear, endYear);
                                }
                            }
                            getModel().setValue("e_section", section, currentIndex);
                        } else {
                            getModel().setValue("e_section", "");
                        }
                    }
                    break;
                // 起始天数
                case "e_startday":
                    // The expected start day is the previous row's end day + 1. For example, a
                    // previous end of 30 means any other input is replaced by 31 with a notice. If
                    // the previous row has no end day yet, the start day is reset to 0.
                    int lastRowIndex = currentIndex - 1;
                    int currentRowSeq = currentIndex + 1;
                    if (lastRowIndex >= 0) {
                        //获取前一行的截止天数，判断当前设置的起始天数是否是前一行的截止天数 +1
                        int lastRowEndday = (int) getModel().getValue("e_endday", lastRowIndex);
                        if (lastRowEndday == 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("请先填写上一行截止天数。", "AccrualAgingEdit_1", "fi-ar-formplugin", new Object[0]));
                            getModel().setValue("e_startday", 0, currentIndex);
                            break;
                        } else {
                            int currentInputStartDay = lastRowEndday + 1;
                            int currentRowEndDay = (int) getModel().getValue("e_endday", currentIndex);
                            // An end day that no longer exceeds the required start day is cleared,
                            // so the user re-enters it.
                            if (currentInputStartDay >= currentRowEndDay) {
                                getModel().setValue("e_endday", 0, currentIndex);
                            }
                            if (startday != currentInputStartDay) {
                                this.getView().showErrorNotification(ResManager.loadKDString("第%s行，本行设置的起始天数应与上一行截止天数衔接。", "AccrualAgingEdit_2", "fi-ar-formplugin", new Object[]{currentRowSeq}));
                                getModel().setValue("e_startday", currentInputStartDay, currentIndex);
                                break;
                            }
                        }
                    }
                    // Year-basis labels come from end years, so a start day change leaves the
                    // label alone.
                    if ("1".equals(groupBasis)) {
                        break;
                    }
                    if (isdaymore) {
                        String section = String.format(ResManager.loadKDString("%s天以上", "AccrualAgingEdit_5", "fi-ar-formplugin", new Object[0]), startday);
                        getModel().setValue("e_section", section, currentIndex);
                    } else {
                        int curEndDay = (int) getModel().getValue("e_endday", currentIndex);
                        if (curEndDay != 0) {
                            String section = String.format(ResManager.loadKDString("%1$s-%2$s天", "AccrualAgingEdit_6", "fi-ar-formplugin", new Object[0]), startday, curEndDay);
                            getModel().setValue("e_section", section, currentIndex);
                        }
                    }
                    break;
                case "e_endday":
                    // Outside an open-ended row, the end day must exceed the start day, or it is
                    // reset to 0.
                    if (endday != 0) {
                        if (endday <= startday && !isdaymore) {
                            getModel().setValue("e_endday", 0, currentIndex);
                           this.getView().showErrorNotification(ResManager.loadKDString("第%s行，截止天数应大于起始天数。", "AccrualAgingEdit_7", "fi-ar-formplugin", new Object[]{currentIndex + 1}));
                        } else {
                            // A valid end day is pushed to the next row as its start, for example
                            // end 90 makes the next start 91, keeping rows contiguous.
                            int nextRowIndex = currentIndex + 1;
                            if (nextRowIndex < entryCount) {
                                getModel().setValue("e_startday", endday + 1, nextRowIndex);
                            }
                            if ("1".equals(groupBasis)) {
                                break;
                            }
                            String section = String.format(ResManager.loadKDString("%1$s-%2$s天", "AccrualAgingEdit_6", "fi-ar-formplugin", new Object[0]), startday, endday);
                            getModel().setValue("e_section", section, currentIndex);
                        }
                    } else {
                        if ("1".equals(groupBasis)) {
                            break;
                        }
                        // A cleared end day also clears the day-basis label.
                        getModel().setValue("e_section", "",currentIndex);
                    }
                    break;
                case "e_endyear":
                    // Later rows must raise the end year. A rejected value is restored inside
                    // beginInit/endInit and the row is redrawn with updateView.
                    if(!isdaymore && newValue != null && currentIndex != 0) {
                        int newYear = (int) newValue;
                        int startYear = (int)getModel().getValue("e_endyear",currentIndex -1);
                        if(newYear <= startYear){
                            this.getView().showErrorNotification( ResManager.loadKDString("输入的截止年数应大于上一行截止年数。", "AccrualAgingEdit_11", "fi-ar-formplugin", new Object[0]));
                            getModel().beginInit();
                            getModel().setValue("e_endyear", oldValue, currentIndex);
                            getModel().endInit();
                            getView().updateView("entry", currentIndex);
                            break;
                        }
                    }
                    // Row 0 always starts at day 0 and covers "0-N年".
                    if (endYear != 0) {
                        if(currentIndex==0){
                            getModel().setValue("e_startday", 0, currentIndex);
                            String section = ResManager.loadKDString("0-%s年", "AccrualAgingEdit_9", "fi-ar-formplugin", new Object[]{endYear});
                            getModel().setValue("e_section", section, currentIndex);
                        }else{
                            int startYear = (int)getModel().getValue("e_endyear", currentIndex-1);
                            // With the year basis, end years must be filled in order. A row whose
                            // previous end year is still 0 is restored to its old value.
                            if (currentIndex >= 1  &&
                                    startYear == 0  && "1".equals(groupBasis)) {
                                this.getView().showErrorNotification(ResManager.loadKDString("请依次填写截止年数。", "AccrualAgingEdit_10", "fi-ar-formplugin", new Object[0]));
                                getModel().beginInit();
                                getModel().setValue("e_endyear", oldValue,currentIndex);
                                getModel().endInit();
                                getView().updateView("entry", currentIndex);
                                break;
                            }
                            String section = String.format(ResManager.loadKDString("%1$s-%2$s年", "AccrualAgingEdit_3", "fi-ar-formplugin", new Object[0]), startYear, endYear);
                            getModel().setValue("e_section", section, currentIndex);
                        }
                        // The end day follows from the end year, for example 365 × 2 = 730, so
                        // day-based checks still hold on year rows.
                        getModel().setValue("e_endday", daysOfYear * endYear, currentIndex);
                        // Cascades to the next row. If it is open-ended, it is relabelled "N年以上"
                        // and the switch ends. If its end year is not above the new one, it is
                        // bumped to new + 1 (new 3, next 2 gives 4). Otherwise its label becomes
                        // "new-next年".
                        if (newValue != null) {
                            int newYear = (int)newValue;
                            int nextRowIndex = currentIndex +1;
                            if (nextRowIndex < entryCount) {
                                int nextYear = (int)getModel().getValue("e_endyear",currentIndex+1);
                                boolean nextIsDayMore = (boolean)getModel().getValue("e_isdaymore",currentIndex+1);
                                if(nextIsDayMore){
                                    String section =ResManager.loadKDString("%s年以上", "AccrualAgingEdit_8", "fi-ar-formplugin", new Object[]{newYear});
                                    getModel().setValue("e_section", section, currentIndex + 1);
                                    break;
                                }
                                if(newYear >= nextYear){
                                    getModel().setValue("e_endyear", newYear + 1, nextRowIndex);
                                }else{
                                    String section = String.format(ResManager.loadKDString("%1$s-%2$s年", "AccrualAgingEdit_3", "fi-ar-formplugin", new Object[0]), newYear, nextYear);
                                    getModel().setValue("e_section", section, currentIndex + 1);
                                }
                            }
                        }
                    }else{
                        // Clearing the end year empties this row's label and end day and the next
                        // row's label and start day, all inside one init block, followed by
                        // redraws.
                        getModel().beginInit();
                        getModel().setValue("e_section","",currentIndex);
                        getModel().setValue("e_endday",0,currentIndex);
                        int nextRowIndex = currentIndex+1;
                        if (nextRowIndex < entryCount) {
                            getModel().setValue("e_section","",nextRowIndex);
                            getModel().setValue("e_startday",0,nextRowIndex);
                        }
                        getModel().endInit();
                        getView().updateView("entry",currentIndex);
                        getView().updateView("entry",nextRowIndex);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Runs before form operations. For save and for adding a row, it can stop the operation by
     * throwing KDBizException.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // On save, the section check runs first and throws on the first bad row. The use
        // organization's id is then passed to the operation as the option variable "useorg" in
        // string form.
        if ("save".equals(key)) {
            //当保存的时候对该单据的分组段进行校验
            this.sectionValidator();
            DynamicObject useOrg = (DynamicObject)this.getModel().getValue("useorg");
            Long useOrgId = useOrg.getLong("id");
            op.getOption().setVariableValue("useorg",useOrgId.toString());
        }else if("newentry".equals(key)){
            // A new row is refused when the current last row is open-ended. An empty grid always
            // accepts a first row.
            int entryCount = this.getModel().getEntryRowCount("entry");
            if(entryCount == 0){
                return;
            }
            int currencyIndex = entryCount - 1 ;
            boolean isDaymore = (boolean) getModel().getValue("e_isdaymore",currencyIndex);
            //最后一行打开天以上开关时，不允许新增行
            if(isDaymore){
                throw new KDBizException(ResManager.loadKDString("打开天以上开关的行必须是最后一行。", "AccrualAgingEdit_0", "fi-ar-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Checks rows top to bottom and throws on the first violation, naming the 1-based row.
     */
    private void sectionValidator(){
        int entryCount = this.getModel().getEntryRowCount("entry");
        String groupBasis = (String) getModel().getValue("groupbasis");
        for(int i = 0; i < entryCount; i++){
            boolean isdaymore = (boolean) getModel().getValue("e_isdaymore",i);
            // For an open-ended row in a grid of more than one row, the following row's label must
            // be null. Open-ended rows skip the bound checks.
            if(isdaymore){
                //存在多行时，检查打开天以上开关的行的下一行分组段是否为空
                if(entryCount -1 > 0){
                    String section = (String) getModel().getValue("e_section",i+1);
                    if(section != null){
                        throw new  KDBizException(ResManager.loadKDString("打开天以上开关的行必须是最后一行。", "AccrualAgingEdit_0", "fi-ar-formplugin", new Object[0]));
                    }
                }
                continue;
            }
            // Day basis: the end day must exceed the start day, and the next row must start at end
            // + 1. For example, if row 1 ends at 60, row 2 must start at 61, or the error names
            // row 2.
            if("0".equals(groupBasis)){
                int startday = (int) getModel().getValue("e_startday",i);
                int endtday = (int) getModel().getValue("e_endday",i);
                //校验endday是否大于starday
                if(endtday <= startday){
                    throw new KDBizException(ResManager.loadKDString("第%s行，截止天数应大于起始天数。", "AccrualAgingEdit_7", "fi-ar-formplugin", new Object[]{i+1}));
                }
                //下一行的起始天数必须与本行截止天数衔接
                if(i != entryCount -1 ){
                    int nextRowStartDay = (int) getModel().getValue("e_startday",i+1);
                    if(nextRowStartDay != endtday +1){
                        throw new  KDBizException(ResManager.loadKDString("第%s行，本行设置的起始天数应与上一行截止天数衔接。", "AccrualAgingEdit_2", "fi-ar-formplugin", new Object[]{i+2}));
                    }
                }
            }else{
                int endYear = (int) getModel().getValue("e_endyear",i);
                if(endYear == 0){
                    throw new KDBizException(ResManager.loadKDString("第%s行的截止年数不能为空。", "AccrualAgingEdit_14", "fi-ar-formplugin", new Object[]{i+1}));
                }
                if(i != 0){
                    int lastEndYear = (int) getModel().getValue("e_endyear", i -1);
                    if(endYear <= lastEndYear){
                        throw new KDBizException(ResManager.loadKDString("第%s行的截止年数应大于上一行截止年数。", "AccrualAgingEdit_13", "fi-ar-formplugin", new Object[]{i+1}));
                    }
                }
            }
        }
    }

    /**
     * Runs after form operations to seed new rows and reload after a save.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A newly added row starts right after the previous row's end day. A first row, or a
        // previous row without an end day, is left unchanged.
        if ("newentry".equals(key)) {
            int entryCount = getModel().getEntryRowCount("entry");
            if(entryCount == 1) {
                return;
            }
            int lastRowEndday = (int) getModel().getValue("e_endday", entryCount - 2);
            if(lastRowEndday != 0){
                getModel().setValue("e_startday", lastRowEndday + 1,entryCount - 1);
            }
        }
        // After a successful save, the form is refreshed through the refresh operation.
        if (operationResult != null && operationResult.isSuccess() && "save".equals(key)) {
            getView().invokeOperation("refresh");
        }
    }
}
