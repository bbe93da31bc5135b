/*
 * Fills the item fields of the liquidation bills that a BOTP conversion produces, then checks each
 * bill's settlement org. For every target bill of key "ar_liquidation", each entry row's generic
 * item is set from its material or its expense item. The whole conversion is then stopped if the
 * bill has no org. Bills are handled in order, so bills before the failing one already have their
 * rows rewritten when the exception is thrown.
 */
package kd.fi.ar.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 转换生成清理单后设置分录项目，并校验结算组织是否有生成清理单的权限
 */
public class LiquidationBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only target entities of key "ar_liquidation" are touched; other entities in the set keep
        // their converted values.
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey("ar_liquidation");
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObjectCollection entry = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            //物料和费用项目为互斥性字段
            for(DynamicObject row : entry){
                DynamicObject material = row.getDynamicObject("material");
                // Material wins: a row with both fields set takes the material and ignores the
                // expense item. A row with neither gets the expense-item type and whatever
                // "expenseitem" holds, possibly null.
                if(material != null){
                    row.set("itemtype","bd_material");
                    row.set("item",material);
                }else{
                    row.set("itemtype","er_expenseitemedit");
                    row.set("item",row.get("expenseitem"));
                }
            }
            // 校验是否有清理权限
            DynamicObject liquidationBill = dataEntity.getDataEntity();
            DynamicObject org = liquidationBill.getDynamicObject("org");
            // A missing org throws KDBizException, which aborts the conversion for all bills,
            // including bills not yet checked.
            if (ObjectUtils.isEmpty(org)) {
                String message = ResManager.loadKDString("该结算组织没有生成清理单的权限。", "LiquidationBotpPlugin_0", "fi-ar-formplugin", new Object[0]);
                ErrorCode ORG_NOTHAVE_LIQUIDATEPERMISSION = new ErrorCode("ORG_NOTHAVE_LIQUIDATEPERMISSION", message);
                throw new KDBizException(ORG_NOTHAVE_LIQUIDATEPERMISSION);
            }
        }
    }
}
