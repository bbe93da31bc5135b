/*
 * Builds the rows of a list of "ar_baddebtreserve" records, summed per org, policy type, period
 * and currency. getData lets the base provider load a page only to learn the row type and a sample
 * row. It then queries the entity with the base provider's filters, groups the rows and sums
 * balanceamt, pages the grouped rows itself, and fills objects of that same type. Each grouped row
 * gets the id of one matching record through getPkValue, which runs one query per row.
 * getDataCount runs the same grouping to count groups, and getData stores that count with the
 * built rows in queryResult.
 */
package kd.fi.ar.formplugin;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.QueryResult;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccrualReserveDataProvider extends ListDataProvider {
	/**
	 * Created on demand by the getter and replaced by a fresh instance on every getData call that
	 * finds data.
	 */
	private QueryResult queryResult = null;
	
	public QueryResult getQueryResult() {
		if(queryResult == null) {
			queryResult = new QueryResult();
		}
		return queryResult;
	}
	
	public void setQueryResult(QueryResult queryResult) {
		this.queryResult = queryResult;
	}

	public AccrualReserveDataProvider() {}
	
	/**
	 * Counts the rows of the grouped set, one per distinct org/policy type/period/currency
	 * combination; e.g. three records where two share all four ids give 2.
	 */
	public int getDataCount() {
		int count = 0;
		List<QFilter> qFilters = super.getQFilters();
		DataSet ds = null;
		try {
			ds = QueryServiceHelper.queryDataSet("ar.AccrualReserveDataProvider.getDataCount","ar_baddebtreserve",
					"org.id as orgid, policytype.id as policytypeid, period.id as periodid, currency.id as currencyid",qFilters.toArray(new QFilter[] {}),null);
			ds = ds.groupBy(new String[] {"orgid","policytypeid","periodid","currencyid"}).finish();
			count = ds.count("orgid", false);
		} finally {
			if(ds != null) {
				ds.close();
			}
		}
		return count;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection dataColl = super.getData(start, limit);
		// An empty base page returns at once, so queryResult is left as it was. The sample row
		// read next is needed for the nested object types.
		if(dataColl.isEmpty()) {
			return dataColl;
		}

		// Used only as the source of the nested types for org, policytype, period and currency;
		// its own values are not copied.
		DynamicObject data = dataColl.get(0);
		DynamicObjectCollection coll = new DynamicObjectCollection(dataColl.getDynamicObjectType(),null);
		queryResult = new QueryResult();
		queryResult.setDataCount(getDataCount());
		
		List<QFilter> qFilters = super.getQFilters();
		
		DataSet ds = null;
		try {
			ds = QueryServiceHelper.queryDataSet("ar.AccrualReserveDataProvider.getData","ar_baddebtreserve",
					"org.id as orgid, org.name as orgname, policytype.id as policytypeid, policytype.name as policytypename, period.id as periodid, period.name as periodname, currency.id as currencyid, currency.name as currencyname, currency.amtprecision,balanceamt",
					(QFilter[])qFilters.toArray(new QFilter[] {}), null);
			// The name and precision columns are grouped too, so that their values can be read
			// from each grouped row.
			ds = ds.groupBy(new String[]{"orgid",
					"orgname",
					"policytypeid",
					"policytypename",
					"periodid",
					"periodname",
					"currencyid",
					"currencyname",
					"currency.amtprecision"}).sum("balanceamt").finish();
			
			Iterator<Row> iterator = ds.iterator();
			// index counts every grouped row, including those later dropped for lacking a pk, so
			// paging is by grouped position: start 20 with limit 10 keeps positions 20 to 29, and
			// a limit of 0 or less keeps everything from start on.
			int index = 0;
			while(iterator.hasNext()) {
				DynamicObject obj = new DynamicObject(dataColl.getDynamicObjectType());
				Row row = iterator.next();
				int rowIndex = index++;
				if(rowIndex < start) {
					continue;
				}
				if(limit > 0 && rowIndex >= start + limit) {
					break;
				}
				long pkValue = getPkValue(row);
				// Groups with no matching record are dropped, so a page can hold fewer than limit
				// rows.
				if(pkValue < 0) {
					continue;
				}
				obj.set("id",pkValue);
				obj.set("org", buildBasedata(data.getDynamicObject("org").getDynamicObjectType(),row.get("orgid"),row.getString("orgname")));
				obj.set("policytype", buildBasedata(data.getDynamicObject("policytype").getDynamicObjectType(),row.get("policytypeid"),row.getString("policytypename")));
				obj.set("period", buildBasedata(data.getDynamicObject("period").getDynamicObjectType(),row.get("periodid"),row.getString("periodname")));
				// Currency is built here rather than by buildBasedata because it also carries
				// amtprecision.
				DynamicObject cur = new DynamicObject(data.getDynamicObject("currency").getDynamicObjectType(),row.get("currencyid"));
				cur.set("name",new LocaleString(row.getString("currencyname")));
				cur.set("amtprecision", row.getBigDecimal("currency.amtprecision"));
				obj.set("currency", cur);
				obj.set("balanceamt", row.getBigDecimal("balanceamt"));
				coll.add(obj);
			}
		} finally {
			if(ds != null) {
				ds.close();
			}
		}

		queryResult.setCollection(coll);
		return coll;
	}

	/**
	 * Matches records on all four ids and returns the id of the one found by queryOne, or -1 when
	 * none match.
	 */
	private long getPkValue(Row row) {
		QFilter qFilter = new QFilter("org","=",row.get("orgid"));
		qFilter.and("policytype","=",row.get("policytypeid"));
		qFilter.and("period","=",row.get("periodid"));
		qFilter.and("currency","=",row.get("currencyid"));
		DynamicObject obj = QueryServiceHelper.queryOne("ar_baddebtreserve", "id", new QFilter[] {qFilter});
		if(Objects.isNull(obj)) {
			return -1;
		}
		
		return obj.getLong("id");
	}

	/**
	 * Returns a shell object holding only the given pk and name, which is enough for the list to
	 * show the name.
	 */
	private Object buildBasedata(DynamicObjectType dt, Object pk,String name) {
		DynamicObject obj = new DynamicObject(dt,pk);
		obj.set("name", new LocaleString(name));
		return obj;
	}
	
}
