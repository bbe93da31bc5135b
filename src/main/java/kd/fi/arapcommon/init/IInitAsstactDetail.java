/*
 * Supplies opening AR/AP balance lines keyed by asst type, partner and currency.
 */
package kd.fi.arapcommon.init;

import java.util.List;

import kd.fi.arapcommon.init.info.InitEntryInfo;

/**
 * 期初往来明细：按往来类型、往来户、币别汇总的期初金额
 */
public interface IInitAsstactDetail {

    List<InitEntryInfo> getAsstDetail();
}
