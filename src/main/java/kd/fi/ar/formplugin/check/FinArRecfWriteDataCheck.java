/*
 * Confirms that every entry of a revenue confirmation bill has cumulative verified quantity and
 * amount equal to the totals recorded in "ar_verifyrecord". It checks a whole list of bills with
 * one pair of queries instead of querying per bill. Verify records are loaded once by header bill
 * id and once by entry bill id, merged, and folded by returnSumMap and addHeaderAndEntry into a
 * map from bill entry id to summed quantity and amount. Each bill entry is then compared with its
 * map entry. Results are positional and match the order of the input list.
 */
package kd.fi.ar.formplugin.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.helper.ArApXDBHelper;

/**
 * 校验收入确认单分录累计核销数量、金额与核销记录汇总是否一致
 */
public class FinArRecfWriteDataCheck extends AbstractDataCheck{
	/**
	 * 校验单据类型
	 */
	@Override
	public String getEntityName() {
		return "ar_revcfmbill";
	}

	/**
	 * 查询字段
	 */
	@Override
	public List<String> listSelector() {
		List<String> selector = new ArrayList<>(16);
        
        selector.add("id");
        selector.add("billno");
        selector.add("entry.id");
		selector.add("entry.e_verifiedqty");//累计核销数量
		selector.add("entry.e_verifiedamt");//累计核销金额
		return selector;
	}

	/**
	 * 单据范围过滤条件
	 */
	@Override
	public QFilter getExtendQFilter() {
		return getBaseFilter();
	}

	@Override
	public boolean isBatch() {
		return true;
	}
	
	/**
	 * Returns null. All checking for this class happens in the list overload below.
	 */
	@Override
	public DataCheckResult dataCheck(DynamicObject bill) {
		return null;
	}
	 
	/**
	 * 1、分录累计核销金额、累计核销数量都为0且无核销记录的，跳过校验。
       2，分录有累计核销数据但查询不到核销记录，提示：单据编号为”XXXX“的收入确认核销记录信息与实际核销情况不一致。
  	   3,如果查询到核销记录、将核销金额、核销数量汇总和分录累计核销金额、累计核销数量分别对比，
		 如果有一个不一致，同样提示上述信息。
	 */	
	@Override
	public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
		List<DataCheckResult> results = new ArrayList<>(billList.size());//校验结果
		// Every bill starts as successful, so a bill with no mismatch needs no further update and
		// results.get(i) always lines up with billList.get(i).
		billList.forEach(t->{
			DataCheckResult result = new DataCheckResult();
            result.setSuccess(true);
            results.add(result);
		});
		//1 聚合核销记录查询条件
		Set<Long> pks = billList.stream().map(t->t.getLong("id")).collect(Collectors.toSet());
		// The extra condition comes from ArApXDBHelper for this bill type and these ids, and it is
		// applied only to the entry-level query.
		QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", pks.toArray(), true);//聚合核销记录查询条件
		QFilter headerFilter = new QFilter("billid", "in", pks).and("billtype", "=", "ar_revcfmbill");//头核销记录 
		QFilter entryFilter = new QFilter("entry.e_billid", "in", pks).and("entry.e_billtype", "=", "ar_revcfmbill");//分录核销记录
		entryFilter.and(commonFilter);

		//2 聚合核销记录查询
		DynamicObject[] HeaderVerifyRecords = BusinessDataServiceHelper.load("ar_verifyrecord", "id,billentryid,verifyqty,verifyamount,entry.e_verifyqty,entry.e_verifyamount,entry.e_billentryid", new QFilter[] {headerFilter});
		// A record whose header points at one of these bills may also have entries that point at
		// them. Excluding the ids already loaded keeps such a record from being summed twice,
		// which would double its quantities and amounts.
		entryFilter.and(new QFilter("id", "not in", Arrays.stream(HeaderVerifyRecords).map(DynamicObject::getPkValue).collect(Collectors.toList())));//表头已取到的核销记录不再重复取
		DynamicObject[] entryVerifyRecords = BusinessDataServiceHelper.load("ar_verifyrecord", "id,billentryid,verifyqty,verifyamount,entry.e_verifyqty,entry.e_verifyamount,entry.e_billentryid", new QFilter[] {entryFilter});
		
		//2.1 信息汇总
		DynamicObject[] verifyRecords = (DynamicObject[]) ArrayUtils.addAll(HeaderVerifyRecords, entryVerifyRecords); 
		// Keys are entry ids in string form, so they match entry.getString("id") below. Entries
		// that belong to other bills on the other side of a verification also land in the map but
		// are never looked up.
		Map<String,Map<String,BigDecimal>> sumMap = returnSumMap(verifyRecords);
		
		//3 校验核销记录与单据累计核销情况
		for(int i=0; i<billList.size(); i++) {
			DataCheckResult result = results.get(i);//校验结果
			DynamicObject bill = billList.get(i);//单据	
			DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("entry");//分录
			for(DynamicObject entry : entryColls) {
				BigDecimal entryVerAmt = entry.getBigDecimal("e_verifiedamt");//累计核销金额
				BigDecimal entryVerQut = entry.getBigDecimal("e_verifiedqty");//累计核销数量
				String entryId = entry.getString("id");//分录id
				// flag is true when the entry shows any verification, meaning either cumulative
				// amount or quantity is nonzero. An entry with both at zero and no records is
				// treated as consistent.
				boolean flag = !(entryVerAmt.compareTo(BigDecimal.ZERO)==0 && entryVerQut.compareTo(BigDecimal.ZERO)==0);
				Map<String,BigDecimal> getDataMap = sumMap.get(entryId);//聚合核销记录数据 
				String msg = ResManager.loadKDString("单据编号为：%s,的收入确认核销记录信息与实际核销情况不一致。", "FinArRecfWriteDataCheck_0",
						"fi-ar-formplugin");
				
				//有核销记录时比对汇总；收入确认有累计核销数据,但查询不出核销记录，报出错信息
				if(getDataMap != null) {
					// Both totals must match. Example: a cumulative amount of 300 and quantity of
					// 4 against summed records of 300 and 3 fails on quantity.
					BigDecimal sumQty = getDataMap.get("sumQty");//核销记录汇总数量
					BigDecimal sumAmt = getDataMap.get("sumAmt");//核销记录汇总金额
					if(!(entryVerAmt.compareTo(sumAmt)==0 && entryVerQut.compareTo(sumQty)==0)) { 
						result.setSuccess(false);
						result.setErrorMessage(String.format(msg, bill.getString("billno")));
						// Only the first mismatching entry is reported per bill. The break leaves
						// the entry loop and moves on to the next bill.
						break;
					}		
				}else if(flag){ 
					// The entry shows verification, but no record refers to it, so the bill fails
					// with the same message.
					result.setSuccess(false);
					result.setErrorMessage(String.format(msg, bill.getString("billno")));
					break ;
				}
			}
		}
		return results;
	}
	
	/**
	 * 聚合核销记录  封装到一个map中,用于判断数据
	 * @param verifyRecords
	 * @return
	 */
	public Map<String,Map<String,BigDecimal>> returnSumMap(DynamicObject[] verifyRecords){
		// Each record contributes twice: once under its header billentryid with verifyqty and
		// verifyamount, and once per entry line under e_billentryid. Example: a header on id 101
		// with quantity 2 and amount 200, plus two lines on id 201 with 1/50 and 3/150, gives 101
		// → 2/200 and 201 → 4/200.
		Map<String,Map<String,BigDecimal>>  sumMap = new HashMap<>();//按单据分录id汇总的核销记录
		for(int i=0; i<verifyRecords.length; i++) {
			String headerEntryId =  verifyRecords[i].getString("billentryid");//表头单据分录id
			BigDecimal headerQty = verifyRecords[i].getBigDecimal("verifyqty"); //表头核销数量
			BigDecimal headerAmt = verifyRecords[i].getBigDecimal("verifyamount"); //表头核销金额
			sumMap = addHeaderAndEntry(headerEntryId,sumMap,headerQty,headerAmt);
			DynamicObjectCollection entryColls = verifyRecords[i].getDynamicObjectCollection("entry");//核销记录分录
			//分录数量+金额汇总
            for (DynamicObject entry : entryColls){
                String entryId = entry.getString("e_billentryid");
                BigDecimal entryQty = entry.getBigDecimal("e_verifyqty");
                BigDecimal entryAmt = entry.getBigDecimal("e_verifyamount");
                sumMap = addHeaderAndEntry(entryId,sumMap,entryQty,entryAmt);
            }	
		}
		return sumMap;
	}
	
	/**
	 * 计算聚合核销记录的各个明细行核销数量与金额
	 * @param sumMap
	 */
	public Map<String,Map<String,BigDecimal>> addHeaderAndEntry(String entryId,Map<String,Map<String,BigDecimal>>  sumMap,BigDecimal qty,BigDecimal amt){
		// Changes and returns the same map. The first value seen for an id is stored as given, and
		// each later value is added to the running sumQty and sumAmt.
		Map<String,BigDecimal> addMap = sumMap.get(entryId);//已汇总的该分录核销数据
		if(addMap != null) {
			
			addMap.put("sumQty", addMap.get("sumQty").add(qty));
			addMap.put("sumAmt", addMap.get("sumAmt").add(amt));
		}else {
			addMap = new HashMap<>();
			addMap.put("sumQty", qty);
			addMap.put("sumAmt", amt);
			sumMap.put(entryId, addMap);
		}
		return sumMap;
	}
	
}
