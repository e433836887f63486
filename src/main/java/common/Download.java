/*
 * Pairs a target, holding the book code given at construction and a file path filled in later,
 * with an optional retry action.
 */
package common;

import viewer.Action;

/**
 * A file to be made ready on the device; its target is where it ends up.
 */
public class Download {
    private final Target target;
    private Action retryAction;

    /**
     * The book code is fixed for the life of the download; only the target's file path can change.
     */
    public Download(String bookCode) {
        target = new Target(bookCode);
    }

    public Target getTarget() {
        return target;
    }

    public void setRetryAction(Action retryAction) {
        this.retryAction = retryAction;
    }

    public Action getRetryAction() {
        return retryAction;
    }

    public static class Target {
        private final String bookCode;
        private String filePath;

        /**
         * Package-private, so only code in this package, such as Download's constructor, can
         * create targets.
         */
        Target(String bookCode) {
            this.bookCode = bookCode;
        }

        public String getBookCode() {
            return bookCode;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
