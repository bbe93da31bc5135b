/*
 * Holds one shared database route for the route key "ar".
 */
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

/**
 * 应收应付数据库路由
 */
public class DBRouteConst {

    public static final DBRoute AR = new DBRoute("ar");
}
