/*
 * Upgrades receivable initialization records (ar_init) so that each one points to a policy record
 * (ar_policy), and runs when the list's "upgrade" operation finishes. delDupData first removes
 * surplus rows for organizations that have several, and delNotExistOrg then drops rows whose
 * organization is no longer in bos_org. Only after that does doUpgrade handle rows whose policyid
 * is null or zero. For each such row it either deletes the row together with its organization's
 * policies, or links the row to an existing policy, or builds, saves and links a new policy. The
 * fields dt and userID are set in doUpgrade before buildPolicy reads them.
 */
package kd.fi.ar.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 
 * 描述: 应收初始化 列表
 *
 */
public class InitList4Upgrade extends AbstractListPlugin {
	
	/**
	 * Fields loaded for ar_init; policyid is included because both deduplication and upgrade
	 * selection depend on it.
	 */
	private static String selector = "id, org, policytype, standardcurrency, exratetable, periodtype, startperiod, curperiod, startdate, currentdate, baddebtpolicy, isfinishinit, policyid";
	/**
	 * Both dt and userID stay null until doUpgrade finds rows to upgrade, so buildPolicy must only
	 * be called after that point.
	 */
	private MainEntityType dt = null;
	private String userID = null;
	/**
	 * Taken once when the plugin is created and used as both the create time and the modify time
	 * of every built policy.
	 */
	private Date currentDate = new Date();
	private static String p_selector = "id, policytype, periodtype, startperiod, currentperiod, baddebtpolicy";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		AbstractOperate op = (AbstractOperate)e.getSource();
        String key = op.getOperateKey();
        if("upgrade".equals(key)) {
        	this.upgrade();
        }
	}
	
	private void upgrade() {
		delDupData();
		delNotExistOrg();
		doUpgrade();
	}
	
	/**
	 * Finds organizations with more than one ar_init row through direct SQL, then loads those
	 * rows. The first pass collects each organization that has a row with a non-empty policyid.
	 * The second pass deletes empty-policyid rows whenever Set.add returns false, meaning the
	 * organization is already kept. Example: org A with rows 0, 5, 0 deletes both zero rows, and
	 * org B with rows 0, 0 keeps the first and deletes the second. Rows that are already linked
	 * are never deleted here.
	 */
	private void delDupData() {
		String sql = "select FOrgID from t_ar_init group by FOrgID having count(*) > 1;";
		List<Long> idList = new ArrayList<>();
		try(DataSet ds = DB.queryDataSet(InitList4Upgrade.class.getName(), DBRouteConst.AR, sql)){
			Iterator<Row> rowIterator = ds.iterator();
			if(rowIterator != null) {
				while(rowIterator.hasNext()) {
					Row data = rowIterator.next();
					idList.add(data.getLong("FOrgID"));
				}
			}
		}
		if(!idList.isEmpty()) {
			QFilter qFilter = new QFilter("org", "in", idList);
			DynamicObject[] inits = BusinessDataServiceHelper.load("ar_init", selector, new QFilter[] {qFilter}, "org");
			List<Object> pks = new ArrayList<>();
			Set<Object> keptOrgs = new HashSet<>();
			for(DynamicObject init : inits) {
				if(!EmptyUtils.isEmpty(init.getLong("policyid"))) {
					keptOrgs.add(init.getDynamicObject("org").getPkValue());
				}
			}
			for(DynamicObject init : inits) {
				// The short-circuit means add is only attempted for unlinked rows, so a linked row
				// never marks its own organization as kept.
				if(EmptyUtils.isEmpty(init.getLong("policyid")) && !keptOrgs.add(init.getDynamicObject("org").getPkValue())) {
					pks.add(init.getPkValue());
				}
			}
			if(!pks.isEmpty()) {
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ar_init"), pks.toArray());
			}
		}
	}
	
	/**
	 * Loads every organization id and deletes the ar_init rows whose org is not among them.
	 */
	private void delNotExistOrg() {
		DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id", null);
		List<Object> orgPks = new ArrayList<>(orgs.length);
		for(DynamicObject org : orgs) {
			orgPks.add(org.getPkValue());
		}
		
		QFilter qFilter = new QFilter("org", "not in", orgPks);
		DynamicObject[] inits = BusinessDataServiceHelper.load("ar_init", "id", new QFilter[] {qFilter});
		if(!ObjectUtils.isEmpty(inits)) {
			List<Object> pks = new ArrayList<>(inits.length);
			for (DynamicObject init : inits) {
				pks.add(init.getPkValue());
			}
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ar_init"), pks.toArray());
		}
	}
	
	private void doUpgrade() {
		// Selects only rows that are not yet linked, with null and zero both counting as unlinked;
		// they are sorted by isfinishinit.
		QFilter filter = QFilter.isNull("policyid");
		filter.or(new QFilter("policyid", QCP.equals, 0));
		DynamicObject[] inits = BusinessDataServiceHelper.load("ar_init", selector, new QFilter[] {filter}, "isfinishinit");
		if (inits.length >0) {
			this.dt = EntityMetadataCache.getDataEntityType("ar_policy");
			this.userID = String.valueOf(RequestContext.get().getCurrUserId());
			List<Object> delPks = new ArrayList<>();
			List<Object> delOrgPks = new ArrayList<>();
			List<DynamicObject> policyList = new ArrayList<>();
			List<DynamicObject> updateInits = new ArrayList<>();
			DynamicObject policy;
			for(DynamicObject init : inits) {
				// The cast requires every row to have an org with a Long key.
				long orgPk = (Long)init.getDynamicObject("org").getPkValue();
				QFilter qFilter = new QFilter("org", QCP.equals, orgPk);
				// An unfinished row is dropped when it has no start date, or when the organization
				// has no opening bill (isperiod true). Its organization is also queued so that all
				// of that organization's policies are deleted. Finished rows always go on to be
				// linked.
				if(!init.getBoolean("isfinishinit")) {
					//未完成初始化的情况
					if(ObjectUtils.isEmpty(init.getDate("startdate"))) {
						//没有有填写日期，则删除整个组织的数据	
						delPks.add(init.getPkValue());
						delOrgPks.add(orgPk);
						continue;
					}
					//没有成期初数据，删除政策和初始化
					QFilter pFilter = new QFilter("isperiod", QCP.equals, true);
					if(!QueryServiceHelper.exists("ar_finarbill", new QFilter[] {qFilter, pFilter})) {
						delPks.add(init.getPkValue());
						delOrgPks.add(orgPk);
						continue;
					} 
				}
				// Runs one policy query per row, and a new policy is built only when the
				// organization has none.
				policy = getPolicy(orgPk);
				if(ObjectUtils.isEmpty(policy)) { //如果该组织之间未生成政策
					// The built policy is not saved yet, so the row is linked after the save
					// below, once the policy has a key.
					policyList.add(buildPolicy(init));
				} else {
					updateInits.add(setInit(init, policy));
				}
			}
			if(!delPks.isEmpty()) {
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ar_init"), delPks.toArray());
			}
			
			if(!delOrgPks.isEmpty()) {
				DeleteServiceHelper.delete("ar_policy", new QFilter[] {new QFilter("org", QCP.in, delOrgPks)});
			}
			List<DynamicObject> initList = new ArrayList<>();
			if(!policyList.isEmpty()) {
				// The saved objects are matched back to the rows by organization key so that
				// setInit can record the new policy's key as policyid.
				Object[] objs = SaveServiceHelper.save(dt, policyList.toArray());
				Object orgPk, p_orgPk;
				for(DynamicObject init : inits) {
					orgPk = init.getDynamicObject("org").getPkValue();
					for(Object obj : objs) {
						policy = (DynamicObject)obj;
						p_orgPk = policy.getDynamicObject("org").getPkValue();
						if(orgPk.equals(p_orgPk)) {
							setInit(init, policy);
							initList.add(init);
						}
					}
				}
			}
			if(!updateInits.isEmpty()) {
				initList.addAll(updateInits);
			}
			if(!initList.isEmpty()) {
				// Rows linked to existing policies and rows linked to new ones are saved in a
				// single call.
				SaveServiceHelper.save(initList.toArray(new DynamicObject[0]));
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("数据升级成功。", "InitList4Upgrade_0", "fi-ar-formplugin", new Object[0]));
			((ListView)this.getView()).refresh();
			
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("没有需要升级的数据。", "InitList4Upgrade_1", "fi-ar-formplugin", new Object[0]));
		}
	}
	
	/**
	 * Copies the policy type, period type, start period and bad-debt policy onto the row and
	 * stores the policy key. For a finished row it also resets the current period to the start
	 * period and sets currentdate to that period's begin date. The same object is changed in place
	 * and returned.
	 */
	private DynamicObject setInit(DynamicObject init, DynamicObject policy) {
		init.set("policytype", policy.get("policytype"));
		init.set("periodtype", policy.getDynamicObject("periodtype"));
		DynamicObject period = policy.getDynamicObject("startperiod");
		init.set("startperiod", period);
		if(init.getBoolean("isfinishinit")) {
			init.set("curperiod", period);
			period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), "bd_period");
			init.set("currentdate", period.getDate("begindate"));
		}
		init.set("baddebtpolicy", policy.getString("baddebtpolicy"));
		init.set("policyid", policy.getPkValue());
		return init;
	}
	
	/**
	 * Returns the first of the organization's policies sorted by policytype.type, or null when it
	 * has none.
	 */
	private  DynamicObject getPolicy(long orgPk) {
		DynamicObject policy = null;
		QFilter qFilter = new QFilter("org", QCP.equals, orgPk);
		DynamicObject[] policys = BusinessDataServiceHelper.load("ar_policy", p_selector, new QFilter[] {qFilter}, "policytype.type");
		if(!ObjectUtils.isEmpty(policys)) {
			policy = policys[0];
		}
		return policy;
	}
	
	/**
	 * Builds an audited policy for the row's organization, using that organization as the use,
	 * owning and creating organization. The period type comes from the row; failing that the type
	 * with key 1 is tried, and then the first type found.
	 */
	private DynamicObject buildPolicy(DynamicObject init) {
		DynamicObject policy = new DynamicObject(this.dt);
		DynamicObject org = init.getDynamicObject("org");
		policy.set("useorg", org);
		policy.set("org", org);
		policy.set("createorg", org);
		policy.set("creator", this.userID);
		policy.set("modifier", this.userID);
		policy.set("enable", 1);
		policy.set("createtime", currentDate);
		policy.set("modifytime", currentDate);
		policy.set("currency", init.get("standardcurrency"));
		policy.set("exratetable", init.get("exratetable"));
		DynamicObject periodtype = init.getDynamicObject("periodtype");
		if(periodtype == null) {
			//如果初始化没有财年
			periodtype = BusinessDataServiceHelper.loadSingleFromCache(1L, "bd_period_type");
			if(periodtype == null) {
				DynamicObject[] periodtypes = BusinessDataServiceHelper.load("bd_period_type", "id, number", null);
				if(!ObjectUtils.isEmpty(periodtypes)) {
					periodtype = periodtypes[0];
				}
			}
		}
		policy.set("periodtype", periodtype);
		if(periodtype != null) {
			// The start period is the period of that type whose range contains the row's start
			// date.
			policy.set("startperiod", this.getPeriodByDate(periodtype.getLong("id"), init.getDate("startdate")));
		}
		policy.set("baddebtpolicy", "allowance");
		// Sorting isdefault descending puts the default policy type first, and that type is the
		// one taken.
		DynamicObject[] policytypes = BusinessDataServiceHelper.load("ar_policytype", "id, number", null, "isdefault desc");
		policy.set("policytype", policytypes[0]);
		policy.set("status", BillStatusEnum.AUDIT.getValue());
		return  policy;
	}
	
	
	/**
	 * Looks up from cache the period of the given type whose begin and end dates both enclose the
	 * date.
	 */
	private DynamicObject getPeriodByDate(long periodTypeId, Date date) {
        
        QFilter[] filters = new QFilter[] { new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date), new QFilter("periodtype", QCP.equals, periodTypeId) };
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }

	
	
}
