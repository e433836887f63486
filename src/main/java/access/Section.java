package access;

/**
 * The parts of the app that access rules can hide paths in.
 */
public enum Section {
    /**
     * AccessRules reads "access-hidden-" plus the lower-case name of each constant.
     */
    CONTENTS
}
