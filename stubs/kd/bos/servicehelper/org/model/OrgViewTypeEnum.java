// Stand-in for the platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: the organisation views (accounting ...).
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
