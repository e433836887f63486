package notifications;

/**
 * The local notifications (verse of the day, daily reminder) the app has scheduled.
 */
public class Notifications {
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
