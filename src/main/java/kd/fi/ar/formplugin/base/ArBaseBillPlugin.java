package kd.fi.ar.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 应收单据编辑插件基类
 */
public class ArBaseBillPlugin extends AbstractBillPlugIn {
}
