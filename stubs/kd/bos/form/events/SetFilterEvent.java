// Stand-in for the host platform: the order a list lists its rows in.
package kd.bos.form.events;

public class SetFilterEvent {
    private String orderBy;

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
