package positions;

/**
 * Where a page is scrolled to: at the top, or between a start and an end verse with the share
 * (percent) of the gap between them still above the end verse.
 */
public class ScrollPosition {
    private boolean atTop;
    private String startId;
    private String endId;
    private int percent;
    private int scrollY;
    private int previousScrollY;

    public ScrollPosition() {
    }

    /**
     * Sets only the start verse: atTop stays false, endId null and percent 0.
     */
    public ScrollPosition(String verseId) {
        this.startId = verseId;
    }

    public boolean isAtTop() {
        return atTop;
    }

    public void setAtTop(boolean atTop) {
        this.atTop = atTop;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public String getEndId() {
        return endId;
    }

    public void setEndId(String endId) {
        this.endId = endId;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * There is no range check here; 25 would mean a quarter of the gap is still above the end
     * verse.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    public void setPreviousScrollY(int previousScrollY) {
        this.previousScrollY = previousScrollY;
    }
}
