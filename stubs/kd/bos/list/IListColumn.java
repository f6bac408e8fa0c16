// Stand-in for the host platform: a list column, by its field; pinned or not, visible (1) or hidden (0).
package kd.bos.list;

public class IListColumn {
    private final String key;
    private boolean fixed;
    private int visible = 1;

    public IListColumn(String key) {
        this.key = key;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return key;
    }
}
