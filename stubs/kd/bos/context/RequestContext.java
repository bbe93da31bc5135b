// Stand-in for the platform's kd.bos.context.RequestContext: the current user and organisation, from the scenario's
// "context" ({"userId": 1, "userName": "...", "orgId": 100, "clientUrl": "http://127.0.0.1:8080/ierp"}).
package kd.bos.context;

public class RequestContext {
    /**
     * One context here is shared by every thread and caller, while the platform binds the context
     * to the thread serving the current request.
     */
    private static RequestContext current = new RequestContext();
    private long currUserId;
    private String userName;
    private long orgId;
    private String clientUrl;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }
}
