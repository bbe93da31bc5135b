// Stand-in for the platform's kd.bos.entity.report.ReportQueryParam: a report's query, with its filter.
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
