// Stand-in for the platform's kd.bos.db.DBRoute: names the database a statement runs on.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
