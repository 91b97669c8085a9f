package air.mobi.xy3d.comics.communicate;

/**
 * Paging cursor of a social list: a page number or media id, and the user it belongs to.
 */
public class Page {
    private int number;
    private int userId;

    public Page(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
